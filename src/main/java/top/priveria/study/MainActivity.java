/*
 * Hosts the study web page in a full-screen WebView and gives it a JavaScript bridge named
 * "AndroidApp" for speech, media volume, status reports and app updates. A read-aloud request
 * first asks AudioBank for a prepared audio file and otherwise falls back to the system
 * TextToSpeech engine. Both paths end in finishUtterance, which calls window.onStudyTtsDone only
 * while the finished id still equals currentUtterId. Bridge methods are called on a WebView worker
 * thread, so most of them post their work to mainHandler, which is where dialogs, toasts and the
 * WebView are handled. An update downloads on a single background executor to a .part file,
 * renames it, checks its size, package name and signing certificates, then hands a FileProvider
 * URI to the system installer.
 */
package top.priveria.study;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {

    private static final String TAG = "TopStudy";
    /**
     * Loaded at startup and by reload(). Also opened in the external browser as the fallback after
     * a failed update.
     */
    private static final String HOME_URL = "https://learn.example/study";
    /**
     * Decides which links stay inside the WebView, and is the prefix that absoluteUrl puts in
     * front of relative download paths.
     */
    private static final String SITE_ORIGIN = "https://learn.example";
    /**
     * Appended to the user agent. initWebView checks for the same text without the leading space,
     * so the tag is never appended twice.
     */
    private static final String UA_TAG = " TOPStudy/1.1.1";
    /**
     * Shown when the main document fails with a network error or an HTTP 5xx status.
     */
    private static final String OFFLINE_URL = "file:///android_asset/offline.html";
    private static final int VOL_FLOOR = 30;   // 媒体音量低于此（%）则悄悄拔高，单词朗读才听得清
    private static final int VOL_FLOOR_TARGET = 80; // 低于下限时一次性抬到这里

    private WebView webView;
    private ProgressBar progress;
    private TextToSpeech tts;
    private AudioBank audioBank;              // 产品预制音频（朗读优先走这里）

    /**
     * Written by the TTS init callback and read by getTtsStatus, which runs on the bridge thread
     * without posting, hence volatile.
     */
    private volatile boolean ttsReady = false;
    /** 当前正在播放的 utteranceId；为空表示没在播。用于“播完再告诉网页”。 */
    private volatile String currentUtterId = null;
    /**
     * Incremented on the main thread for each utterance. The prefix "a" marks the audio bank and
     * "u" marks TTS, so ids from the two paths never collide, e.g. "a3" and then "u4".
     */
    private int utterSeq = 0;
    private boolean warnedZh = false;   // 语音包缺失提示只弹一次
    private boolean warnedEn = false;
    private int ttsFailStreak = 0;      // 连续朗读失败次数（成功一次即清零）
    private boolean ttsFailDialogShown = false; // 失败提示只弹一次，避免反复打扰

    /**
     * Time of the last back press in milliseconds. The value 0 means none yet, so the first press
     * always shows the toast.
     */
    private long lastBackPressed = 0;

    /**
     * Bound to the main looper. Posts from the bridge, TTS and download threads run here in the
     * order they were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 原生 APK 下载：后台线程 [updateExecutor] 拉取，进度框在主线程展示。 */
    private ExecutorService updateExecutor;
    /** 下载安装包进度框（主线程）。 */
    private ProgressDialog dlDlg;
    /** 是否正在下载（防重复触发）。 */
    private volatile boolean downloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The WebView is set up first so the page starts loading while the audio bank and TTS
        // initialise in the background. speakText copes with either one not being ready by
        // answering done right away.
        initWebView();
        // 预制音频后台初始化；未就绪/未命中时 lookup 返回 null，朗读回落 TTS。
        audioBank = new AudioBank(this);
        audioBank.initAsync(null);
        // TextToSpeech starts asynchronously, so ttsReady stays false until its callback has run.
        initTts();
    }

    @Override
    protected void onDestroy() {
        // Stops the update worker first so no new download starts while the activity is going
        // away. shutdownNow also tries to interrupt a running one.
        if (updateExecutor != null) {
            updateExecutor.shutdownNow();
            updateExecutor = null;
        }
        dismissDownloadDialog();
        if (audioBank != null) audioBank.stop();
        if (tts != null) {
            // tts is set to null afterwards, so a speakText call still queued on mainHandler takes
            // the "not ready" branch instead of using a shut-down engine.
            try { tts.stop(); tts.shutdown(); } catch (Throwable ignored) {}
            tts = null;
        }
        if (webView != null) {
            try {
                webView.stopLoading();
                // Swaps in a blank page before destroy. webView is set to null so that posted
                // notifyPage and reload calls do nothing.
                webView.loadUrl("about:blank");
                webView.destroy();
            } catch (Throwable ignored) {}
            webView = null;
        }
        super.onDestroy();
    }

    /* --------------------------- 系统栏 --------------------------- */

    @Override
    protected void onResume() {
        super.onResume();
        // 每次回到前台都重设一次状态栏
        applySystemBars();
    }

    /** 状态栏用浅色底；亮色背景下深色图标看得清。 */
    @SuppressWarnings("deprecation")
    private void applySystemBars() {
        try {
            // #F4F7FA
            getWindow().setStatusBarColor(0xFFF4F7FA);
            // This sets the whole visibility value to the light-status-bar flag alone, which
            // clears any other system UI flags set earlier. onResume reapplies it each time the
            // activity returns to the foreground.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } catch (Throwable ignored) {}
    }

    /* --------------------------- WebView --------------------------- */

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = findViewById(R.id.webview);
        progress = findViewById(R.id.progress);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);              // localStorage
        s.setDatabaseEnabled(true);
        // With the wide viewport, the page is laid out using its own viewport settings, and
        // overview mode zooms it out to fit the screen width.
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);                   // 禁双指缩放
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // ★ 关键：false 才能让网页里的 <audio> 自动播放不被拦截
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // A fixed 100% text zoom ignores the system font-size setting, so the page layout does not
        // change with it.
        s.setTextZoom(100);

        // UA 标记，网页端可用 navigator.userAgent.includes('TOPStudy') 识别
        String ua = s.getUserAgentString();
        if (ua == null) ua = "";
        // The check uses the tag without its leading space, so calling this again on the same
        // settings adds nothing.
        if (!ua.contains("TOPStudy/1.1.1")) {
            s.setUserAgentString(ua + UA_TAG);
        }

        WebView.setWebContentsDebuggingEnabled(true);

        // 底色与状态栏同为 #F4F7FA
        webView.setBackgroundColor(0xFFF4F7FA);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Both clients and the bridge are registered before loadUrl, so the first page already has
        // link handling, error fallback and window.AndroidApp.
        webView.setWebViewClient(new StudyWebViewClient());
        webView.setWebChromeClient(new StudyChromeClient());
        webView.addJavascriptInterface(new NativeBridge(), "AndroidApp");

        webView.loadUrl(HOME_URL);
    }

    /** 系统返回：网页能回就回网页；回不去则双击退出。 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            // Double-press window of 2000 ms. For example, a press at 10000 shows the toast, a
            // press at 11500 finishes the activity, and a press at 12500 would instead count as a
            // new first press.
            long now = System.currentTimeMillis();
            if (now - lastBackPressed < 2000) {
                finish();
                return true;
            }
            lastBackPressed = now;
            Toast.makeText(this, R.string.press_again_exit, Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /* --------------------------- 离线 TTS --------------------------- */

    private void initTts() {
        // Runs once the engine has bound. On failure ttsReady stays false, so every later
        // speakText falls through to the "not ready" toast and an immediate done.
        tts = new TextToSpeech(getApplicationContext(), status -> {
            if (status != TextToSpeech.SUCCESS) {
                Log.e(TAG, "TTS 初始化失败 status=" + status);
                ttsReady = false;
                return;
            }
            // ★ 把朗读音频路由到“媒体”通道，走媒体音量
            tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            // 播放进度回调：播完才告诉网页
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {
                    Log.i(TAG, "TTS start " + id + " voice=" + describeCurrentVoice());
                }
                @Override public void onDone(String id) {
                    ttsFailStreak = 0;   // 这一次真的发出声音了，失败计数清零
                    finishUtterance(id);
                }
                @Override public void onError(String id) {
                    Log.w(TAG, "TTS error " + id + " voice=" + describeCurrentVoice());
                    onTtsFailed();
                    finishUtterance(id);
                }
                // Both error overloads record the failure the same way and then release the page's
                // wait.
                @Override public void onError(String id, int errorCode) {
                    Log.w(TAG, "TTS error " + id + " code=" + errorCode + " voice=" + describeCurrentVoice());
                    onTtsFailed();
                    finishUtterance(id);
                }
                // Fires when QUEUE_FLUSH or stop() cuts an utterance short. If stopSpeak already
                // cleared currentUtterId, finishUtterance finds no match and stays silent.
                @Override public void onStop(String id, boolean interrupted) {
                    finishUtterance(id);
                }
            });
            // Set only after the audio attributes and listener are in place, so the first speak
            // already reports progress.
            ttsReady = true;
            Log.i(TAG, "TTS 就绪 engine=" + tts.getDefaultEngine());
            // 媒体音量被调得太低 → 朗读听不见，悄悄抬到下限
            raiseVolumeFloorIfNeeded();
        });
    }

    /** 一次朗读结束：仅当它还是“当前正在播”时才回调网页（防被新一句顶掉时误报）。 */
    private void finishUtterance(String id) {
        // Called from TTS callback threads, from the audio bank completion and from the main
        // thread. Example: "u5" is playing and a new word sets "u6" with QUEUE_FLUSH. The late
        // onStop("u5") does not match, so the page only hears the done for "u6".
        if (id != null && id.equals(currentUtterId)) {
            currentUtterId = null;
            notifyPage("window.onStudyTtsDone && window.onStudyTtsDone();");
        }
    }

    /** 朗读的硬门槛：媒体音量低于下限则一次性抬到目标，避免“没声 → 以为 bug”。 */
    private void raiseVolumeFloorIfNeeded() {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return;
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Example: max 15 and cur 4 give 4*100/15 = 26.67, which rounds to 27. That is below
            // 30, so the target is round(15*80/100) = 12.
            int pct = max <= 0 ? 0 : Math.round(cur * 100f / max);
            if (pct < VOL_FLOOR) {
                int target = Math.round(max * VOL_FLOOR_TARGET / 100f);
                // Flag value 0 changes the volume without showing the system volume panel or
                // playing a sound.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
                Log.i(TAG, "媒体音量 " + pct + "% 偏低 → 抬到 " + VOL_FLOOR_TARGET + "%");
            }
        } catch (Throwable t) {
            Log.w(TAG, "音量兜底失败: " + t);
        }
    }

    /** 把语言码映射到 Locale（只有两种语言：中文/英文）。 */
    private Locale localeOf(String lang) {
        // Only the prefix is tested. null or "" becomes Chinese, "EN-gb" becomes Locale.US, and
        // any other code such as "ja" is read as Chinese.
        String l = lang == null ? "" : lang.toLowerCase(Locale.ROOT);
        if (l.startsWith("en")) return Locale.US;
        return Locale.SIMPLIFIED_CHINESE; // 其它一律按中文读
    }

    /** 在主线程把一段 JS 送回网页。 */
    private void notifyPage(final String js) {
        // Posted because callers run on TTS, audio and bridge threads, and evaluateJavascript
        // belongs on the main thread. A post that arrives after onDestroy sees a null webView and
        // does nothing.
        mainHandler.post(() -> {
            if (webView != null) {
                try { webView.evaluateJavascript(js, null); }
                catch (Throwable ignored) {}
            }
        });
    }

    /** 朗读失败计数 +1；连续 3 次弹一次提示。 */
    private void onTtsFailed() {
        // Only onDone resets the streak. Audio bank playback does not. Example: error, error,
        // done, error counts 1, 2, 0, 1, so no dialog appears. Because ttsFailDialogShown is never
        // set back to false, the dialog appears at most once per activity instance.
        ttsFailStreak++;
        if (ttsFailStreak >= 3 && !ttsFailDialogShown) {
            ttsFailDialogShown = true;
            mainHandler.post(() -> {
                try {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.tts_fail_title)
                            .setMessage(R.string.tts_fail_body)
                            .setPositiveButton("知道了", null)
                            .show();
                } catch (Throwable t) {
                    Log.w(TAG, "失败提示弹不出来: " + t);
                }
            });
        }
    }

    /** 当前正在使用的语音（名称 + 是否需联网），用于排查朗读问题。 */
    private String describeCurrentVoice() {
        // Returns "-" without an engine, "(null)" without a voice, the voice name with [net] or
        // [local], or "?" if the query throws. It is used in logs and in the status JSON.
        try {
            if (tts == null) return "-";
            android.speech.tts.Voice v = tts.getVoice();
            if (v == null) return "(null)";
            return v.getName() + (v.isNetworkConnectionRequired() ? "[net]" : "[local]");
        } catch (Throwable t) {
            return "?";
        }
    }

    /**
     * 给当前语言挑一个语音。
     * 优先级：本语系 + 离线 >> 本语系（任意）。
     */
    private void pickBestVoice(Locale locale) {
        // Voices match on language only, so for Locale.US any "en" voice qualifies. The first
        // offline match ends the loop. Otherwise the first network voice seen is kept. Set
        // iteration order decides between equal candidates. This is called after setLanguage, so a
        // chosen voice overrides whatever setLanguage selected.
        try {
            if (tts == null) return;
            java.util.Set<android.speech.tts.Voice> voices = tts.getVoices();
            if (voices == null || voices.isEmpty()) return;
            android.speech.tts.Voice best = null;
            for (android.speech.tts.Voice v : voices) {
                if (v == null || v.getLocale() == null) continue;
                if (!v.getLocale().getLanguage().equals(locale.getLanguage())) continue;
                if (!v.isNetworkConnectionRequired()) { best = v; break; } // 离线优先
                if (best == null) best = v;
            }
            if (best != null) {
                int r = tts.setVoice(best);
                Log.i(TAG, "选用语音 " + best.getName()
                        + (best.isNetworkConnectionRequired() ? "（在线）" : "（离线）")
                        + " setVoice=" + r);
            }
        } catch (Throwable t) {
            Log.w(TAG, "选语音失败: " + t);
        }
    }

    /* --------------------------- WebViewClient / ChromeClient --------------------------- */

    private class StudyWebViewClient extends WebViewClient {

        /**
         * Hides the progress bar and marks the page as running inside the app. This runs after
         * every finished load, including the offline page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progress != null) progress.setVisibility(View.GONE);
            // 告诉网页当前运行在 App 内
            view.evaluateJavascript("window.__TOPSTUDY_APP__='TOPStudy/1.1.1';", null);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A URL on SITE_ORIGIN itself (SITE_ORIGIN, or SITE_ORIGIN followed by "/") stays in
            // the WebView. Every other URL is consumed (returns true) even when no app can open it,
            // so the WebView never navigates off-site by itself.
            String url = request.getUrl() == null ? "" : request.getUrl().toString();
            // Example: SITE_ORIGIN + "/study/x" stays in the WebView. A host that only starts with
            // the same text, such as SITE_ORIGIN + ".cdn", fails both tests and goes to the
            // system, as does a different scheme for the same host.
            if (url.equals(SITE_ORIGIN) || url.startsWith(SITE_ORIGIN + "/")) return false; // 站内留在 WebView

            // 其它外链交给系统
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
            } catch (Throwable ignored) {}
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // 仅主文档加载失败时兜底（图片/脚本单点失败不整页换离线）
            if (request.isForMainFrame()) {
                Log.w(TAG, "主文档加载失败 → 离线兜底页: " + error.getDescription());
                view.loadUrl(OFFLINE_URL);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Only 5xx statuses trigger the fallback. A 4xx main document stays on screen as the
            // server rendered it.
            if (request.isForMainFrame() && errorResponse.getStatusCode() >= 500) {
                Log.w(TAG, "主文档 HTTP " + errorResponse.getStatusCode() + " → 离线兜底页");
                view.loadUrl(OFFLINE_URL);
            }
        }
    }

    private class StudyChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progress == null) return;
            progress.setProgress(newProgress);
            // At 100% the bar hides here, and onPageFinished hides it again.
            progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Page console output goes to logcat with its source line. Returning true marks the
            // message as handled.
            Log.i(TAG, "JS " + cm.message() + " @" + cm.lineNumber());
            return true;
        }
    }

    /* --------------------------- JS Bridge --------------------------- */

    public class NativeBridge {

        /**
         * 朗读一段文字。
         *   - 优先用预制音频（[AudioBank]），有就播；
         *   - 没有再回落中文/英文系统 TTS；
         *   - 总能回一条 onStudyTtsDone，网页不会卡在“等回调”。
         */
        @JavascriptInterface
        public void speakText(final String text, final String lang, final float rate) {
            // Posted so that utterSeq, the warning flags, the audio bank lookup and the TTS calls
            // all run on the main thread in call order.
            mainHandler.post(() -> {
                // Blank text still answers done, so the page never waits for audio that will not
                // come.
                if (text == null || text.trim().isEmpty()) {
                    notifyPage("window.onStudyTtsDone && window.onStudyTtsDone();");
                    return;
                }
                // ① 预制音频优先（没就绪/没包含该词则返回 null，落到下面 TTS）
                if (audioBank != null) {
                    File f = audioBank.lookup(text, lang);
                    if (f != null) {
                        // Sets currentUtterId before playback so the completion callback can match
                        // it.
                        final String uid = "a" + (++utterSeq);
                        currentUtterId = uid;
                        audioBank.hitCount.incrementAndGet();
                        Log.i(TAG, "预制音频 " + text + " ← " + f.getName());
                        // The completion runnable goes through finishUtterance. If stopSpeak or a
                        // newer utterance has replaced currentUtterId by then, nothing is sent.
                        audioBank.play(f, rate, () -> finishUtterance(uid));
                        return;
                    }
                    // A miss is counted only when the bank exists and lookup returned null, just
                    // before falling back to TTS.
                    audioBank.missCount.incrementAndGet();
                }
                // ② 系统 TTS 回落
                if (tts == null || !ttsReady) {
                    Log.w(TAG, "TTS 未就绪，跳过朗读: " + text);
                    Toast.makeText(MainActivity.this, R.string.tts_missing, Toast.LENGTH_LONG).show();
                    notifyPage("window.onStudyTtsDone && window.onStudyTtsDone();");
                    return;
                }
                Locale loc = localeOf(lang);
                int avail = tts.isLanguageAvailable(loc);
                if (avail == TextToSpeech.LANG_MISSING_DATA
                        || avail == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // Comparing by identity works because localeOf only ever returns the constants
                    // Locale.US or Locale.SIMPLIFIED_CHINESE.
                    boolean isEn = (loc == Locale.US);
                    boolean already = isEn ? warnedEn : warnedZh;
                    if (!already) {
                        if (isEn) warnedEn = true; else warnedZh = true;
                        Toast.makeText(MainActivity.this,
                                isEn ? R.string.tts_missing_en : R.string.tts_missing,
                                Toast.LENGTH_LONG).show();
                    }
                    Log.e(TAG, "语音包缺失 lang=" + lang + " avail=" + avail
                            + " engine=" + tts.getDefaultEngine());
                    notifyPage("window.onStudyTtsDone && window.onStudyTtsDone();");
                    return;
                }
                // The language is set again on every call because one engine serves both languages
                // in turn.
                tts.setLanguage(loc);
                // 挑一个“离线”语音（没有就保持默认，不影响可用）
                pickBestVoice(loc);

                // 语速：默认 1.0，限制在 0.3~2.0
                float r = rate;
                // Examples: 0 or a negative value becomes 1.0, 0.1 becomes 0.3, 3.5 becomes 2.0,
                // and 1.2 is kept.
                if (r <= 0) r = 1.0f;
                r = Math.max(0.3f, Math.min(2.0f, r));
                tts.setSpeechRate(r);

                String uid = "u" + (++utterSeq);
                currentUtterId = uid;
                // QUEUE_FLUSH drops whatever is still playing, which later produces an onStop for
                // the old id that finishUtterance ignores.
                int res = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, uid);
                if (res != TextToSpeech.SUCCESS) {
                    Log.e(TAG, "speak() 返回 " + res);
                    // When speak() is rejected, done is sent at once so the page is not left
                    // waiting for a callback.
                    finishUtterance(uid); // 别把播放锁挂住
                }
            });
        }

        /** 停止当前朗读。 */
        @JavascriptInterface
        public void stopSpeak() {
            mainHandler.post(() -> {
                // Cleared first so the onStop or audio completion caused by the stop below does
                // not trigger done.
                currentUtterId = null;   // 主动停止：不再回调网页
                if (audioBank != null) audioBank.stop();
                if (tts != null && ttsReady) {
                    try { tts.stop(); } catch (Throwable ignored) {}
                }
            });
        }

        /** 把“媒体音量”拨到指定百分比（0~100）。 */
        @JavascriptInterface
        public void setMediaVolume(final int percent) {
            mainHandler.post(() -> {
                try {
                    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                    if (am == null) return;
                    int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Examples with max 15: 150 is clamped to 100 and sets 15, -5 sets 0, and 66
                    // gives round(9.9) = 10.
                    int p = Math.max(0, Math.min(100, percent));
                    int target = Math.round(max * p / 100f);
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
                    Log.i(TAG, "媒体音量 → " + p + "%");
                } catch (Throwable t) {
                    Log.w(TAG, "setMediaVolume 失败: " + t);
                }
            });
        }

        /** 读出“媒体音量”百分比（0~100）；读不到回 -1。 */
        @JavascriptInterface
        public int getMediaVolume() {
            // Not posted: it runs on the calling bridge thread and returns directly. Example: cur
            // 10 of max 15 gives round(66.67) = 67.
            try {
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (am == null) return -1;
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (max <= 0) return -1;
                int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                return Math.round(cur * 100f / max);
            } catch (Throwable t) {
                return -1;
            }
        }

        /**
         * 朗读状态（排查“静音”用）：返回 JSON
         *   {"ready":true,"engine":"com.google.android.tts","zh":"ok","en":"missing_data","vol":66,...}
         * 语言状态 ok=就绪；missing_data=语音包没装；not_supported=该语言不可用。
         */
        @JavascriptInterface
        public String getTtsStatus() {
            // The JSON is assembled by hand. The zh and en keys appear only when the engine is
            // ready. audioBank.describe() is appended without quotes, so its text lands in the
            // JSON exactly as returned.
            StringBuilder sb = new StringBuilder();
            sb.append("{\"ready\":").append(ttsReady);
            sb.append(",\"engine\":\"")
              .append(tts == null ? "" : tts.getDefaultEngine()).append("\"");
            try {
                if (tts != null && ttsReady) {
                    sb.append(",\"zh\":\"").append(langDesc(tts.isLanguageAvailable(Locale.SIMPLIFIED_CHINESE))).append("\"");
                    sb.append(",\"en\":\"").append(langDesc(tts.isLanguageAvailable(Locale.US))).append("\"");
                }
            } catch (Throwable ignored) {}
            sb.append(",\"vol\":").append(getMediaVolume());
            sb.append(",\"voice\":\"").append(describeCurrentVoice()).append("\"");
            sb.append(",\"failStreak\":").append(ttsFailStreak);
            if (audioBank != null) sb.append(",\"audio\":").append(audioBank.describe());
            sb.append(",\"build\":\"TOPStudy/1.1.1\"}");
            return sb.toString();
        }

        /**
         * Maps isLanguageAvailable results to short labels. Any other code becomes "unknown"
         * followed by the number.
         */
        private String langDesc(int code) {
            switch (code) {
                case TextToSpeech.LANG_AVAILABLE:           return "ok";
                case TextToSpeech.LANG_COUNTRY_AVAILABLE:   return "country";
                case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE: return "variant";
                case TextToSpeech.LANG_MISSING_DATA:        return "missing_data";
                case TextToSpeech.LANG_NOT_SUPPORTED:       return "not_supported";
                default:                                    return "unknown" + code;
            }
        }

        @JavascriptInterface
        public String getBuildTag() {
            // Returns the same tag that initWebView adds to the user agent and onPageFinished sets
            // on the page.
            return "TOPStudy/1.1.1";
        }

        /** 本机安装的安装包版本号（Android versionCode）。 */
        @JavascriptInterface
        public int getVersionCode() {
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    // The long value is cast to int, which drops the upper 32 bits. Any failure
                    // returns 0.
                    return (int) pi.getLongVersionCode();
                }
                return pi.versionCode;
            } catch (Throwable t) {
                Log.w(TAG, "读 versionCode 失败", t);
                return 0;
            }
        }

        /** 安装包显示版本名，仅展示用。 */
        @JavascriptInterface
        public String getVersionName() {
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                // String.valueOf turns a null versionName into the text "null" rather than an
                // empty string.
                return String.valueOf(pi.versionName);
            } catch (Throwable t) {
                return "";
            }
        }

        /** 是否已被允许“安装未知来源应用”。 */
        @JavascriptInterface
        public boolean canInstallPackages() {
            return MainActivity.this.canInstallPackages();
        }

        /** 执行更新：下载新安装包（带进度）到缓存，校验完整后调起系统安装。 */
        @JavascriptInterface
        public void installApk(final String url, final String fileName) {
            // Runs on the bridge thread without posting. The flag blocks a second download while
            // one is running. It is cleared in doInstallApk's finally block, or here if submitting
            // the task fails.
            if (downloading) {
                toastLong("正在下载，请稍候…");
                return;
            }
            downloading = true;
            ensureUpdateExecutor();
            ExecutorService ex = updateExecutor;
            if (ex == null) {
                downloading = false;
                toastLong(getString(R.string.update_failed));
                return;
            }
            toastLong(getString(R.string.update_downloading));
            try {
                // execute can throw if the executor has been shut down. The catch then resets the
                // flag and reports failure.
                ex.execute(() -> doInstallApk(url, fileName));
            } catch (Throwable t) {
                downloading = false;
                Log.w(TAG, "提交下载任务失败", t);
                toastLong(getString(R.string.update_failed));
            }
        }

        /** 打开“安装未知来源应用”授权页。 */
        @JavascriptInterface
        public void openInstallSettings() {
            mainHandler.post(MainActivity.this::openUnknownSourcesSettings);
        }

        /** 重新加载首页。 */
        @JavascriptInterface
        public void reload() {
            // Loads HOME_URL afresh instead of calling reload(), so this also leaves the offline
            // page.
            mainHandler.post(() -> {
                if (webView != null) webView.loadUrl(HOME_URL);
            });
        }
    }

    /* --------------------------- APK 下载安装（原生引导） --------------------------- */

    /** 懒创建后台下载线程池。 */
    private void ensureUpdateExecutor() {
        // A single thread means downloads run one at a time. The executor is created on the first
        // update request and again after onDestroy has cleared it.
        if (updateExecutor == null) {
            updateExecutor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * 下载安装包并调起安装。运行在后台线程。
     * 校验：HTTP 200、非 text/html（防把错误页当安装包）、最小体积、（服务端给了大小）大小一致、包名与签名同本应用。
     * 写 .part → 改名为正式 .apk → 校验 → FileProvider 交给系统安装器。
     */
    private void doInstallApk(String url, String fileName) {
        // Declared outside the try so the catch block can remove a half-written file.
        File part = null;
        try {
            File dir = new File(getCacheDir(), "apk");
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法创建缓存目录");
            // 只保留最新安装包：先清掉旧的
            File[] old = dir.listFiles();
            // Deletes every entry in the apk cache directory, including a leftover .part file from
            // an earlier run.
            if (old != null) for (File f : old) { try { f.delete(); } catch (Throwable ignore) {} }

            String safe = sanitizeFileName(fileName);
            if (safe.length() == 0) safe = "topstudy.apk";
            // Examples: "new-release.APK?t=1" becomes "new-release.APK" and keeps its suffix,
            // since the check ignores case. "update" becomes "update.apk". null or an empty name
            // becomes "topstudy.apk". The result always ends in .apk and has no slashes.
            if (!safe.toLowerCase(Locale.ROOT).endsWith(".apk")) safe = safe + ".apk";
            File target = new File(dir, safe);
            part = new File(dir, safe + ".part");

            String absUrl = absoluteUrl(url);
            // Writes into the .part file and returns the length the server reported, or -1 if it
            // was unknown.
            long total = downloadTo(absUrl, part);

            // The final name appears only after the download has completed, so an interrupted
            // transfer never leaves a file named like a finished package.
            if (!part.renameTo(target)) throw new Exception("安装包改名失败");
            if (!target.exists() || target.length() < 1024) {
                throw new Exception("安装包大小异常 " + target.length());
            }
            // Checked only when the server reported more than 1024 bytes. Example: total 5000000
            // and a file of 4800000 is rejected as incomplete. An unknown length of -1 skips this
            // check.
            if (total > 1024 && target.length() != total) {
                throw new Exception("安装包不完整 " + target.length() + "/" + total);
            }
            // A package name or certificate mismatch deletes the file before failing, so it is
            // never offered to the installer.
            if (!isSameAppPackage(target)) {
                try { target.delete(); } catch (Throwable ignore) {}
                throw new Exception("安装包包名或签名与本应用不一致");
            }
            Log.i(TAG, "APK 已下载 " + target.getAbsolutePath() + " " + target.length() + " B");
            dismissDownloadDialog();

            if (canInstallPackages()) {
                // The read grant lets the installer open the FileProvider URI. NEW_TASK is added
                // to the launch intent.
                final Uri uri = ApkFileProvider.uriFor(MainActivity.this, target);
                mainHandler.post(() -> {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(uri, "application/vnd.android.package-archive");
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    } catch (Throwable t) {
                        Log.w(TAG, "调起安装器失败", t);
                        toastLong(getString(R.string.update_failed));
                        openDownloadPage();
                    }
                });
            } else {
                // Without install permission, the settings page is opened and the downloaded file
                // stays in the cache directory.
                openUnknownSourcesSettings();
                toastLong(getString(R.string.update_need_permission));
            }
        } catch (Throwable t) {
            Log.w(TAG, "installApk 失败", t);
            // After a successful rename, part no longer exists and this delete simply has nothing
            // to remove.
            try { if (part != null) part.delete(); } catch (Throwable ignore) {}
            dismissDownloadDialog();
            mainHandler.post(() -> {
                toastLong(getString(R.string.update_failed));
                openDownloadPage(); // 兜底：打开首页
            });
        } finally {
            // Runs on every path, success or failure, so a later installApk call is accepted
            // again.
            downloading = false;
        }
    }

    /** 下载到 out，带进度回调（驱动进度框）。返回服务端报的总字节数（未知回 -1）。 */
    private long downloadTo(String url, File out) throws Exception {
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Times out after 15 s while connecting and 60 s per read. Redirects are followed,
            // though HttpURLConnection does not follow a change between http and https.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "TOPStudy-updater");
            conn.connect();
            int code = conn.getResponseCode();
            // Only 200 is accepted. Any other status, including 206, fails the update.
            if (code != HttpURLConnection.HTTP_OK) throw new Exception("下载失败 HTTP " + code);
            String ct = conn.getContentType();
            // A server error page sent with a 200 status would otherwise be saved as the package.
            if (ct != null && ct.toLowerCase(Locale.ROOT).contains("text/html")) {
                throw new Exception("下载到的不是安装包（" + ct + "）");
            }
            long total = conn.getContentLengthLong();
            in = conn.getInputStream();
            fos = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            long done = 0; int n; int lastPct = -1;
            // Example: after 4194304 of 8388608 bytes the percentage is 50. The dialog is updated
            // only when the whole percentage changes, so it gets at most about 101 posts. With an
            // unknown length no percentage is computed and no dialog appears.
            while ((n = in.read(buf)) > 0) {
                fos.write(buf, 0, n);
                done += n;
                if (total > 0) {
                    int pct = (int) (done * 100 / total);
                    if (pct != lastPct) { lastPct = pct; updateDownloadDialog(pct); }
                }
            }
            fos.flush();
            return total;
        } finally {
            // Closed in reverse order of opening. Errors while closing are ignored so that they
            // cannot hide the result.
            if (fos != null) try { fos.close(); } catch (Throwable ignore) {}
            if (in != null) try { in.close(); } catch (Throwable ignore) {}
            if (conn != null) conn.disconnect();
        }
    }

    /** 安装包须与本应用同包名、同签名。 */
    @SuppressWarnings("deprecation")
    private boolean isSameAppPackage(File apk) throws Exception {
        PackageManager pm = getPackageManager();
        // Both sets of certificates are read with GET_SIGNATURES. getPackageArchiveInfo gives null
        // for a file it cannot parse, which counts as a mismatch.
        PackageInfo ours = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        PackageInfo theirs = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (theirs == null || !getPackageName().equals(theirs.packageName)) return false;
        Signature[] a = ours.signatures;
        Signature[] b = theirs.signatures;
        if (a == null || b == null || a.length == 0 || b.length == 0) return false;
        // Compared as sets, so the order of certificates does not matter. Both arrays must be
        // non-empty, and they must match exactly.
        return new java.util.HashSet<>(java.util.Arrays.asList(a))
                .equals(new java.util.HashSet<>(java.util.Arrays.asList(b)));
    }

    /** 把可能相对的下载地址转成站内绝对 URL。 */
    private String absoluteUrl(String url) throws Exception {
        // Examples: " /dl/app.apk " and "dl/app.apk" both become SITE_ORIGIN + "/dl/app.apk". A
        // full http or https address is returned unchanged, whatever its host.
        if (url == null || url.trim().isEmpty()) throw new Exception("下载地址为空");
        String u = url.trim();
        if (u.startsWith("http://") || u.startsWith("https://")) return u;
        if (!u.startsWith("/")) u = "/" + u;
        return SITE_ORIGIN + u;
    }

    /** 文件名净化：仅保留安全字符，避免路径穿越与非法字符。 */
    private String sanitizeFileName(String name) {
        if (name == null) return "";
        String s = name.trim();
        int q = s.indexOf('?');
        if (q >= 0) s = s.substring(0, q);
        StringBuilder sb = new StringBuilder();
        // The 80-character cap counts kept characters only. Anything outside ASCII letters,
        // digits, dot, underscore and hyphen is dropped, including spaces and slashes.
        for (int i = 0; i < s.length() && sb.length() < 80; i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** 是否已允许本应用“安装未知来源应用”（Android 8.0+ 逐应用授权）。 */
    private boolean canInstallPackages() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Below Android O this returns true, and it also returns true if the query throws.
                return getPackageManager().canRequestPackageInstalls();
            }
            return true; // 8.0 以下无需此权限
        } catch (Throwable t) {
            Log.w(TAG, "查询安装权限失败", t);
            return true;
        }
    }

    /** 跳到系统“安装未知应用”授权页；不行再退到安全设置页。 */
    private void openUnknownSourcesSettings() {
        try {
            // On O and later it opens this app's own page and returns. If that throws, or on older
            // versions, it falls through to the general security settings.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()));
                startActivity(i);
                return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "跳安装权限页失败", t);
        }
        try { startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)); }
        catch (Throwable t) { Log.w(TAG, "跳安全设置页失败", t); }
    }

    /** 兜底：用系统浏览器打开首页。 */
    private void openDownloadPage() {
        try {
            // Opens HOME_URL in whatever app handles web links, not in this WebView.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME_URL)));
        } catch (Throwable t) {
            Log.w(TAG, "打开下载页失败", t);
        }
    }

    /** 在主线程弹一条长提示。 */
    private void toastLong(final String msg) {
        // Posted so it can be called from the download thread as well as the main thread.
        mainHandler.post(() -> {
            try { Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show(); }
            catch (Throwable ignore) {}
        });
    }

    /** 在主线程上展示/刷新进度框（百分比）。 */
    private void updateDownloadDialog(final int pct) {
        mainHandler.post(() -> {
            try {
                // Once the activity is finishing or destroyed, progress posts are ignored and no
                // dialog is created.
                if (isFinishing() || isDestroyed()) return;
                // Created on the first progress value and made non-cancelable, so it stays up
                // until dismissDownloadDialog runs.
                if (dlDlg == null) {
                    dlDlg = new ProgressDialog(MainActivity.this);
                    dlDlg.setTitle(R.string.update_downloading);
                    dlDlg.setCancelable(false);
                    dlDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dlDlg.setMax(100);
                    dlDlg.show();
                }
                dlDlg.setProgress(Math.max(0, Math.min(100, pct)));
            } catch (Throwable t) {
                Log.w(TAG, "进度框显示失败: " + t);
            }
        });
    }

    /** 关闭进度框。 */
    private void dismissDownloadDialog() {
        // Posted after any progress posts queued during the download, so it runs after them. dlDlg
        // is set to null so the next download creates a fresh dialog.
        mainHandler.post(() -> {
            try {
                if (dlDlg != null) dlDlg.dismiss();
            } catch (Throwable ignore) {
            }
            dlDlg = null;
        });
    }
}
