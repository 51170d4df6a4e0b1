/*
 * Gives every test a freshly launched MainActivity, its WebView, the WebView's shadow and the
 * bridge object the page sees as AndroidApp, all rebuilt before each test. Tests drive the app's
 * asynchronous work by idling the main looper. idle runs the posted tasks once, and lastJs idles
 * before reading the last script sent to the page. await keeps idling with short sleeps so that
 * background threads can post back. mark sends a harmless comment script, so a later lastJs that
 * still returns MARK proves nothing new was evaluated.
 */
package top.priveria.study;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** Launches MainActivity as the launcher does and reaches the page's bridge, as the tests need. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    static final String HOME = "https://learn.example/study";
    /**
     * The script the app sends when speaking ends; it calls the page's callback only if the page
     * has defined one.
     */
    static final String DONE = "window.onStudyTtsDone && window.onStudyTtsDone();";
    static final String MARK = "/* mark */";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    MainActivity.NativeBridge bridge;

    @Before
    public void launch() {
        // Uses the package manager's launcher intent, so the activity starts with the same intent
        // the home screen would send.
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
        bridge = (MainActivity.NativeBridge) web().getJavascriptInterface("AndroidApp");
    }

    ShadowWebView web() {
        return shadowOf(web);
    }

    /** Runs everything the main looper holds, as the app's handler posts would run. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Marks the page's script log, so a later check sees only what came after. */
    void mark() {
        web.evaluateJavascript(MARK, null);
    }

    String lastJs() {
        idle();
        return web().getLastEvaluatedJavascript();
    }

    /** Idles the main looper until the condition holds; fails after 20 s. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 seconds in nanoseconds; the 5 ms sleep between rounds gives
        // background threads time to post their results.
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("condition not reached");
            Thread.sleep(5);
        }
    }
}
