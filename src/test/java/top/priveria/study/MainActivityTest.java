/*
 * Exercises what the page and the user see of MainActivity: the WebView setup at launch, the
 * progress bar and page marker, which links stay in the WebView, the offline fallback, the back
 * key, media volume, the status JSON and teardown. Most tests call the WebView's client callbacks
 * directly through the shadow, as the WebView itself would, then read what was loaded, evaluated
 * or started. Bridge calls may post work to the main thread, so the checks idle first.
 */
package top.priveria.study;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppHarness {

    /**
     * The fallback page bundled in the app's assets, loaded when the main page fails.
     */
    private static final String OFFLINE = "file:///android_asset/offline.html";

    @Test
    public void launcherStartsTheStudySiteWithTheBridge() {
        assertEquals(MainActivity.class.getName(),
                activity.getIntent().getComponent().getClassName());
        assertTrue(activity.findViewById(R.id.progress) instanceof ProgressBar);
        assertEquals(HOME, web().getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The app appends its build tag, after a space, to whatever user agent the WebView already
        // had, so only the suffix is checked.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" TOPStudy/1.1.1"));
        assertNotNull(bridge);
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0xFFF4F7FA, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void progressBarFollowsTheLoadAndThePageIsMarked() {
        ProgressBar bar = activity.findViewById(R.id.progress);
        // Below 100 the bar shows the reported value; at 100 it hides.
        web().getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        web().getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // Even when a load stopped at 60, onPageFinished hides the bar and injects the build tag
        // as a page global the site can read.
        web().getWebChromeClient().onProgressChanged(web, 60);
        web().getWebViewClient().onPageFinished(web, HOME);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("window.__TOPSTUDY_APP__='TOPStudy/1.1.1';", lastJs());

        // Returning true marks the console message as handled; it is logged under the TopStudy tag
        // as "JS ", the message, " @" and the line number.
        assertTrue(web().getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hi", "x.js", 3, ConsoleMessage.MessageLevel.LOG)));
        assertTrue(ShadowLog.getLogsForTag("TopStudy").stream().anyMatch(l -> l.msg.equals("JS hi @3")));
    }

    @Test
    public void siteLinksStayAndOthersGoToTheSystem() {
        // A path under the home address stays in the WebView (false) and starts nothing, while an
        // unrelated host is handed to the system as ACTION_VIEW.
        assertFalse(web().getWebViewClient().shouldOverrideUrlLoading(web, request(HOME + "/unit/2", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(web, request("https://other.example/a", true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/a", view.getDataString());

        // A host that merely extends the study host's name is handed off too, so a lookalike
        // domain is not treated as the site.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(web, request("https://learn.example.com/a", true)));
        assertEquals("https://learn.example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void mainFrameFailuresShowTheOfflinePageWhoseButtonReloads() throws Exception {
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "offline"; }
        };
        // A failed sub-resource and a main-frame 404 leave the page in place, while the main-frame
        // network error and the 503 below both switch to the offline page.
        web().getWebViewClient().onReceivedError(web, request(HOME + "/a.png", false), error);
        web().getWebViewClient().onReceivedHttpError(web, request(HOME, true), response(404));
        assertEquals(HOME, web().getLastLoadedUrl());

        web().getWebViewClient().onReceivedError(web, request(HOME, true), error);
        assertEquals(OFFLINE, web().getLastLoadedUrl());
        // reload is the bridge method the offline page's button calls; it posts to the main
        // thread, hence the idle before checking that home is loaded again.
        bridge.reload();
        idle();
        assertEquals(HOME, web().getLastLoadedUrl());
        web().getWebViewClient().onReceivedHttpError(web, request(HOME, true), response(503));
        assertEquals(OFFLINE, web().getLastLoadedUrl());

        // Confirms that the asset itself wires its button to that bridge call.
        try (InputStream in = activity.getAssets().open("offline.html")) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page.contains("window.AndroidApp.reload()"));
        }
    }

    @Test
    public void backKeyGoesBackInHistoryElseNeedsTwoPresses() {
        // With history the key goes back once and is consumed; without history the first press
        // only shows a toast and the second finishes the activity.
        web().setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web().setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mediaVolumeIsSetAndReadAsClampedPercent() {
        AudioManager am = activity.getSystemService(AudioManager.class);
        // Volume is held in steps from 0 to max while the bridge speaks in percent. If max were
        // 15, then 50 % gives round(7.5) = 8 steps, read back as round(8 * 100 / 15) = 53. 150 %
        // is clamped to max and reads back as 100.
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        bridge.setMediaVolume(50);
        idle();
        assertEquals(Math.round(max * 0.5f), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(Math.round(Math.round(max * 0.5f) * 100f / max), bridge.getMediaVolume());
        bridge.setMediaVolume(150);
        idle();
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(100, bridge.getMediaVolume());
    }

    @Test
    public void statusAndVersionAreReadableByThePage() throws Exception {
        // Before the engine reports init, ready is false, failStreak starts at 0, vol matches
        // getMediaVolume, and the audio object carries the pack's hit count.
        JSONObject status = new JSONObject(bridge.getTtsStatus());
        assertFalse(status.getBoolean("ready"));
        assertEquals(bridge.getMediaVolume(), status.getInt("vol"));
        assertEquals(0, status.getInt("failStreak"));
        assertTrue(status.getJSONObject("audio").has("hit"));
        assertEquals("TOPStudy/1.1.1", status.getString("build"));

        assertEquals("TOPStudy/1.1.1", bridge.getBuildTag());
        assertEquals(3, bridge.getVersionCode());
        assertEquals("1.1.1", bridge.getVersionName());
    }

    @Test
    public void destroyReleasesTtsAndWebView() {
        // Fetched before teardown, which shuts this engine down and also points the WebView at
        // about:blank and destroys it.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(tts).isShutdown());
        assertTrue(web().wasDestroyCalled());
        assertEquals("about:blank", web().getLastLoadedUrl());
    }

    /**
     * Builds a request in which only the URL and the main-frame flag vary; the other fields are
     * fixed as a plain user-initiated GET with no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * An HTML response with the given status code and no body, used to drive onReceivedHttpError.
     */
    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "status", Map.of(), null);
    }
}
