/*
 * An AppHost is made for each run and closed after it. The constructor prepares the device and
 * starts the backend; launch builds activities through Robolectric controllers kept in launch
 * order. runUntil calls step repeatedly: each step advances the main looper, turns intents the app
 * started into launches, takes finishing and uncovered activities through their lifecycles and
 * hooks up new WebViews. current() reads the same controller list, so its answer changes only as
 * launch and step update it. The static helpers read pages and views through Robolectric's shadows
 * and need no host.
 */
package com.fennotix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fennotix.activity.ContentActivity;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.model.Model;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import stubs.BackendServer;
import stubs.DeviceContactsProvider;

/**
 * The host's part of running the app in Robolectric, for the tests and the launcher: the backend
 * stand-in on a fresh copy of stubs/data, a device with its SD card in and a contacts provider,
 * launching the activities the app starts (and sending the one below to the background), running
 * the main looper while background work goes on, and the page-finished events that Robolectric's
 * WebView does not fire on its own.
 */
public final class AppHost {

    /**
     * Public so callers can read what the backend recorded; it serves a temporary copy, so a run
     * that changes data leaves stubs/data as it was.
     */
    public final BackendServer backend;
    /**
     * Every controller launched, oldest first; finished ones stay in the list, which is why
     * current() skips finishing and destroyed activities.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /**
     * Controllers this host has paused and stopped, held by identity; membership keeps one
     * controller from being stopped twice and marks it for a restart once it is on top again.
     */
    private final Set<ActivityController<? extends Activity>> stopped = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * WebViews already hooked up, held by identity so each is handled once; none is ever removed.
     */
    private final Set<WebView> webViewsFollowed = Collections.newSetFromMap(new IdentityHashMap<>());

    public AppHost() throws IOException {
        // The device has its SD card in, as the app expects.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the stub provider under the real contacts authority, so the app's contact
        // queries and inserts reach it.
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        backend = new BackendServer(copyOfSampleData());
        backend.start();
    }

    private static File copyOfSampleData() throws IOException {
        // A relative path, resolved against the process's working directory.
        Path source = new File("stubs/data").toPath();
        Path target = Files.createTempDirectory("backend-data");
        try (Stream<Path> paths = Files.walk(source)) {
            // Files.walk yields the source folder itself first, with an empty relative path, so
            // the empty target folder is copied onto, which REPLACE_EXISTING allows; folders come
            // before their contents, so each exists before its files are copied in.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, target.resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return target.toFile();
    }

    /**
     * Stops only the backend; activities and the temporary data copy are left as they are.
     */
    public void close() {
        backend.stop();
    }

    public <T extends Activity> T launch(Class<T> activityClass) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        try {
            // The activity on top goes to the background, as the system sends it there.
            Activity top = current();
            for (ActivityController<? extends Activity> controller : controllers) {
                // stopped.add is true only the first time, so an activity already in the
                // background is not paused and stopped again.
                if (controller.get() == top && stopped.add(controller)) {
                    controller.pause().stop();
                }
            }
            // The class comes from the intent's component, so an explicit intent the app started
            // itself launches just like one built here.
            Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, post-create, resume and visible,
            // so it is in the foreground on return.
            ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
            controllers.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The activity launched last that has not finished, or null.
     */
    public Activity current() {
        // Newest first, so finishing or destroyed activities on top are passed over and the one
        // they uncover is returned.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity activity = controllers.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Runs the app, 100 ms of its clock at a time, until the condition holds.
     */
    public void runUntil(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is wall-clock time, while each step moves the app's own clock by 100 ms;
        // the real pauses between steps let the backend and background threads make progress.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        // One step always runs, even when the condition already holds.
        step();
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition met on the last step
            // still passes.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("The app did not get there in " + timeoutMillis + " ms.");
            }
            try {
                // A 60000 ms timeout allows at most 3000 of these 20 ms sleeps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            step();
        }
    }

    private void step() {
        // Runs every main-thread task due within the next 100 ms of the looper's clock, delayed
        // posts in that span included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent started;
        // Drains every intent the app has started; only those aimed at this app's own package are
        // launched, and the rest leave the queue without effect.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null
                    && started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                launch(started);
            }
        }
        // Each controller falls into one case per step: a finishing one is stopped if still
        // running and then destroyed, a stopped one that is current again is restarted, and any
        // other live one has its WebViews hooked up.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers)) {
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                // remove is false when the controller was never stopped, so pause and stop run
                // only then, and a stopped controller leaves the set either way.
                if (!stopped.remove(controller)) {
                    controller.pause().stop();
                }
                // Destroyed activities stay in controllers, and current() passes over them from
                // now on.
                controller.destroy();
            } else if (activity == current() && stopped.remove(controller)) {
                // The activity above it has gone: it comes back to the foreground.
                controller.restart().resume();
            } else if (!activity.isDestroyed()) {
                // The view tree is searched again on every step, so a WebView added later is
                // found, and followPageLoads ignores those already seen.
                for (WebView webView : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
                    followPageLoads(webView);
                }
            }
        }
    }

    /**
     * From now on the WebView reports each page it loads as finished; the page it has loaded
     * already is reported at once.
     */
    private void followPageLoads(WebView webView) {
        // add is false for a WebView already followed, so the callbacks below are set up once per
        // WebView.
        if (webViewsFollowed.add(webView)) {
            ShadowWebView shadow = shadowOf(webView);
            // Makes Robolectric's WebView call its client's page callbacks on each later load.
            shadow.performSuccessfulPageLoadClientCallbacks();
            if (shadow.getWebViewClient() != null) {
                // The page already loaded gets one onPageFinished: with loadDataWithBaseURL the
                // base URL is passed, with plain loadData the data itself is passed as the url
                // argument; without a client nothing is sent.
                if (shadow.getLastLoadDataWithBaseURL() != null) {
                    shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadDataWithBaseURL().baseUrl);
                } else if (shadow.getLastLoadData() != null) {
                    shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadData().data);
                }
            }
        }
    }

    /**
     * Depth first in child order, so pages come out in layout order; a WebView's own children are
     * not searched, and the list the caller passes in is the one returned.
     */
    public static List<WebView> webViews(View view, List<WebView> found) {
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                webViews(group.getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * True once the content screen shows every feature's page.
     */
    public boolean contentShown() {
        Activity activity = current();
        // Needs at least one feature fragment and exactly as many WebViews with HTML as fragments:
        // with 4 fragments, 3 loaded pages give false and 4 give true.
        return activity instanceof ContentActivity && ((ContentActivity) activity).getFeatureFragmentsCount() > 0
                && webViews(activity.getWindow().getDecorView(), new ArrayList<>()).stream()
                        .filter(webView -> !html(webView).isEmpty()).count()
                        == ((ContentActivity) activity).getFeatureFragmentsCount();
    }

    /**
     * Starts the app from its launcher and runs it until its pages show, built on the assets the
     * backend serves.
     */
    public ContentActivity start() {
        launch(LaunchActivity.class);
        // Content shown from the bundled assets is not enough: the wait goes on until Model's base
        // folder no longer points at the assets and the pages are shown again.
        runUntil(() -> !Model.baseDirPointsToAssetsFolder() && contentShown(), 60000);
        return (ContentActivity) current();
    }

    /**
     * The page of the content screen's feature of the given kind.
     */
    public WebView page(Class<? extends DynamicFeatureFragment> featureClass) {
        // Only the current activity is searched, and it must be a ContentActivity or the cast
        // fails; the first fragment of exactly that class is taken, and subclasses do not match.
        for (Fragment fragment : ((ContentActivity) current()).getSupportFragmentManager().getFragments()) {
            if (featureClass.equals(fragment.getClass())) {
                // The fragment's first WebView in layout order.
                return webViews(fragment.getView(), new ArrayList<>()).get(0);
            }
        }
        throw new AssertionError("No " + featureClass.getSimpleName() + " is shown.");
    }

    /**
     * Taps the link with the given href, resolved against the page's base URL as a WebView does.
     */
    public static boolean tap(WebView webView, String href) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        String url = href.contains(":") && !href.startsWith(":") ? href : page.baseUrl + href;
        // Returns the client's answer: true means the app handled the URL itself instead of
        // letting the WebView load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /**
     * The hrefs of the page's links, in page order.
     */
    public static List<String> links(WebView webView) {
        List<String> links = new ArrayList<>();
        // Only double-quoted href attributes of tags starting with "<a " match; fromHtml then
        // decodes entities, so "&amp;" in an href comes back as "&".
        Matcher matcher = Pattern.compile("<a [^>]*href=\"([^\"]*)\"").matcher(html(webView));
        while (matcher.find()) {
            links.add(Html.fromHtml(matcher.group(1), Html.FROM_HTML_MODE_LEGACY).toString());
        }
        return links;
    }

    /**
     * Pulls the page down from its top and lets go, as a user asks for a refresh.
     */
    public static void pull(WebView webView) {
        // The touches go to the WebView's parent, the pull-to-refresh container, so its own drag
        // handling sees them; the page must be at its top for a pull to start.
        View pullToRefresh = (View) webView.getParent();
        long time = SystemClock.uptimeMillis();
        // Down at y 10, moves to 200 and 400, up at 400: a 390-pixel downward drag at x 100 over
        // 300 ms of event time.
        pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
        pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_MOVE, 100, 400, 0));
        pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    /**
     * The texts of the TextViews under the view that have the given id, in layout order.
     */
    public static List<String> texts(View view, int id, List<String> found) {
        // A matching TextView's children are not searched; a TextView that does not match is
        // simply skipped, since it is not a ViewGroup.
        if (view instanceof TextView && view.getId() == id) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), id, found);
            }
        }
        return found;
    }

    /**
     * The HTML the WebView was given last.
     */
    public static String html(WebView webView) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        // Only loadDataWithBaseURL counts; a WebView given its page any other way, or none, reads
        // as the empty string.
        return page == null ? "" : page.data;
    }
}
