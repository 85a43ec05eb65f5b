/*
 * Renders the form page and checks three things: it holds every field label, button text and
 * quoted message string; a hidden app_id field carries the app id; and the quoted submit address
 * is built from that id.
 */
package com.fennotix;

import static org.junit.Assert.assertTrue;

import com.fennotix.fragment.features.appsme.FormFeatureFragment;

import org.junit.Test;

public class FormTest extends AppTestBase {

    @Test
    public void theFormCarriesItsLabelsAndTheAppId() {
        host.start();
        String form = AppHost.html(host.page(FormFeatureFragment.class));
        for (String label : new String[] {"<label>Name <input", "<p>How can we reach you?</p>", "<label>Phone <input",
                "<label>Email <input", "<label>Your question <textarea", ">Send</button>", ">Done</button>",
                "'Please give your name.'", "'Please check the email address.'", "'You are offline.'",
                "'Thank you, we will be in touch.'"}) {
            // The failure message carries the whole page, so the missing label can be found in it.
            assertTrue(label + " in\n" + form, form.contains(label));
        }
        assertTrue(form.contains("<input type=\"hidden\" name=\"app_id\" value=\"sample\">"));
        assertTrue(form.contains("'http://primary.example/AppForm?id=sample'"));
    }
}
