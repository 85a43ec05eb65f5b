/*
 * Drives the login screen through four refused attempts and checks the toast each one shows. The
 * attempts are a blank app id, a malformed email, an app id the backend does not know, and a valid
 * pair while the backend is stopped. No app id override must be left, and the tracker checkpoints
 * are checked as logged.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.fennotix.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.stream.Collectors;

public class LoginRefusedShellTest extends AppTestBase {

    private LoginActivity login;

    /**
     * Clears the recorded toasts first, so the wait sees only this attempt's toast. It fills both
     * fields, clicks log in, then waits up to 20 seconds for a toast and returns its text.
     */
    private String logIn(String appId, String email) {
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.editTextAppId)).setText(appId);
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
        login.findViewById(R.id.buttonLogIn).performClick();
        host.runUntil(() -> ShadowToast.shownToastCount() > 0, 20000);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void blankAppIdBadEmailUnknownAppAndNoAnswerAreEachRefusedWithTheirMessage() {
        host.launch(LaunchActivity.class);
        host.runUntil(() -> host.current() instanceof LoginActivity, 10000);
        login = (LoginActivity) host.current();

        assertEquals(login.getString(R.string.activity_login_no_app_id_error), logIn("", "preview@bakery.example"));
        assertEquals(login.getString(R.string.activity_login_email_invalid), logIn("sample", "preview"));
        assertEquals("No app is published at nosuchapp.", logIn("nosuchapp", "preview@bakery.example"));
        host.backend.stop();
        // With the backend stopped, the attempt gets the connection-failure string instead of a
        // backend answer.
        assertEquals(login.getString(R.string.activity_login_conection_fail), logIn("sample", "preview@bakery.example"));
        // No attempt succeeded, so no app id override may be set.
        assertEquals(null, TinyApplication.getAppIdOverride());
        // distinct() collapses repeated checkpoints, keeping the order in which each was first
        // logged.
        assertEquals("[Checkpoint passed: TF_LOGIN_OPENED, Checkpoint passed: TF_LOGIN_SUCCESSFUL, Checkpoint passed: TF_LOGIN_FAILED]",
                ShadowLog.getLogsForTag("TestFlight").stream().map(log -> log.msg).distinct().collect(Collectors.toList()).toString());
    }
}
