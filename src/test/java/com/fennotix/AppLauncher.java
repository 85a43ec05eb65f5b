/*
 * One run goes through AppHost from start to content: it launches the launcher activity and waits
 * for either the login screen or the content. It can log in from the login system property, then
 * waits for the backend's content and prints it with the events the backend recorded. print walks
 * the view tree twice, once for visible texts outside the pages and once for the pages, each
 * stripped to text and labelled by its tab. The host is closed in every case, so the backend stops
 * even when a wait fails.
 */
package com.fennotix;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.fennotix.activity.LoginActivity;
import com.fennotix.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a user does, with the backend from stubs/, and prints what each screen shows.
 * Not a test (no surefire pattern matches its name): `mvn test -Plaunch` starts the client app,
 * `mvn test -Plaunch,shell` the shell app, where -Dlogin=<app id>,<email> logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private AppHost host;

    @Test
    public void launch() throws Exception {
        host = new AppHost();
        try {
            host.launch(LaunchActivity.class);
            // The wait ends at whichever comes first: the login screen or the content.
            host.runUntil(() -> host.current() instanceof LoginActivity || host.contentShown(), 60000);
            if (host.current() instanceof LoginActivity) {
                print(host.current());
                String login = System.getProperty("login");
                // Without a comma there is no app id and email to split, so the run prints the
                // hint and stops, and finally still closes the host.
                if (login == null || !login.contains(",")) {
                    System.out.println("(Give -Dlogin=<app id>,<email> to log in.)");
                    return;
                }
                Activity loginActivity = host.current();
                ((EditText) loginActivity.findViewById(R.id.editTextAppId)).setText(login.split(",", 2)[0]);
                ((EditText) loginActivity.findViewById(R.id.editTextEmail)).setText(login.split(",", 2)[1]);
                System.out.println("(Logging in as " + login + ".)");
                loginActivity.findViewById(R.id.buttonLogIn).performClick();
                // Until the content shows, or the login fails: its message shows and the progress dialog goes.
                host.runUntil(() -> host.contentShown() || host.current() == loginActivity
                        && ShadowToast.shownToastCount() > 0 && !ShadowDialog.getLatestDialog().isShowing(), 120000);
                if (!host.contentShown()) {
                    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
                    return;
                }
            }
            // The assets the backend serves arrive after the start (ten seconds after it in the client app),
            // and the tabs are then built anew from them.
            host.runUntil(() -> !Model.baseDirPointsToAssetsFolder() && host.contentShown(), 120000);
            print(host.current());
            System.out.println("== Recorded by the backend: " + host.backend.getEvents());
        } finally {
            host.close();
        }
    }

    private void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        for (String text : visibleTexts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            System.out.println(text);
        }
        List<WebView> pages = AppHost.webViews(activity.getWindow().getDecorView(), new ArrayList<>());
        // Tab labels are matched to pages by position: page i gets tab i, and a page past the last
        // tab is labelled "page i".
        List<String> tabs = AppHost.texts(activity.getWindow().getDecorView(), R.id.tab_text, new ArrayList<>());
        for (int i = 0; i < pages.size(); i++) {
            // Script and style elements go first with their contents, then every other tag, and
            // whitespace runs collapse to one space; (?s) lets .*? cross newlines, and \\1
            // requires the same tag name to close.
            String page = AppHost.html(pages.get(i)).replaceAll("(?s)<(script|style).*?</\\1>", " ")
                    .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            System.out.println("-- " + (i < tabs.size() ? tabs.get(i) : "page " + i) + ": " + page);
        }
    }

    private static List<String> visibleTexts(View view, List<String> found) {
        // Tab labels are skipped here because print lists them with the pages; isShown also
        // requires every ancestor to be visible.
        if (view instanceof TextView && view.isShown() && view.getId() != R.id.tab_text) {
            TextView textView = (TextView) view;
            boolean empty = textView.getText().length() == 0;
            // An empty field is listed as its hint in brackets, such as "[hint]"; one with neither
            // text nor hint is left out.
            if (!empty || textView.getHint() != null) {
                found.add(empty ? "[" + textView.getHint() + "]" : textView.getText().toString());
            }
        } else if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), found);
            }
        }
        return found;
    }
}
