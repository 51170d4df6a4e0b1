/*
 * Unpacks mp3 clips from a bundled zip into filesDir/studyaudio, loads a JSON index that maps
 * table id plus text to a clip name, then answers lookups and plays clips. initAsync runs unpack
 * and index loading on one worker thread; lookup returns null until that thread sets ready. State
 * written by the worker (ready, version, declared, lastError) is volatile so other threads see it.
 * play, stop and releasePlayer share the single player field; each play stops the previous clip
 * first.
 */
package top.priveria.study;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * 音频包管理器：负责 assets/audio 的解压、索引加载、命中查询与播放。
 *
 * <p>解压策略：
 * <ul>
 *   <li>assets/audio/pack.zip 中的 mp3 流式解压到 {@code filesDir/studyaudio/}。</li>
 *   <li>解压完成后把 index.json 内的版本号写入 {@code .unpacked} 戳文件，
 *       版本一致时跳过解压。</li>
 *   <li>全程在后台线程跑，完成后执行回调。</li>
 * </ul>
 *
 * <p>命中查询：index.json 映射结构是 {@code byText: {tableId: {text: name}}}，
 * 查询时对 text 做首尾空白去除和空白压缩后按 "tableId|text" 匹配。
 */
final class AudioBank {

    /**
     * Log tag used for every message from this class.
     */
    private static final String TAG = "TopStudy";
    private static final String ASSET_INDEX = "audio/index.json";
    private static final String ASSET_PACK  = "audio/pack.zip";
    /**
     * Stamp file inside the output directory; it holds the index version of the last unpack.
     */
    private static final String STAMP       = ".unpacked";

    private final Context ctx;
    /** key = "TableId|text"，值 = mp3 文件名（不含扩展名） */
    private final Map<String, String> idx = new HashMap<>();
    /**
     * Becomes true only after a non-empty index is loaded. The volatile write follows the idx
     * puts, so a thread that reads true also sees the map.
     */
    private volatile boolean ready = false;
    private volatile String version = "";
    /**
     * Taken from the index "total" field and only reported; it is never compared with idx.size().
     */
    private volatile int    declared = 0;
    /**
     * Message of the exception that stopped initialisation; stays empty on success.
     */
    private volatile String lastError = "";

    /**
     * Player currently in use, or null; every method that touches it reads the field and clears it
     * first.
     */
    private MediaPlayer player;
    /** 命中统计（运行时）。 */
    final AtomicInteger hitCount  = new AtomicInteger();
    /**
     * describe reports both counters; nothing in this class changes them.
     */
    final AtomicInteger missCount = new AtomicInteger();

    /**
     * Keeps the application context rather than the given one, so a passed Activity is not
     * retained.
     */
    AudioBank(Context app) { this.ctx = app.getApplicationContext(); }

    /** 解压目标目录。 */
    File dir() { return new File(ctx.getFilesDir(), "studyaudio"); }

    boolean isReady() { return ready; }

    /**
     * Builds the JSON text by concatenation: numbers go in raw, ver and err go in quotes.
     */
    String describe() {
        return "{\"ready\":" + ready
                + ",\"total\":" + idx.size()
                + ",\"declared\":" + declared
                + ",\"ver\":\"" + version + "\""
                + ",\"hit\":" + hitCount.get()
                + ",\"miss\":" + missCount.get()
                + ",\"err\":\"" + lastError + "\"}";
    }

    /**
     * 在低优先级后台线程中解压（如需）并加载索引。
     * @param onReady 解压/加载完成后在该后台线程上执行的回调，可为 null。
     */
    void initAsync(Runnable onReady) {
        // One short-lived thread per call; the work runs in the order unpack, then load.
        Thread worker = new Thread(() -> {
            try {
                unpackIfNeeded();
                loadIndex();
                // ready depends only on the index having entries. If unpack throws, control jumps
                // to the catch and the index is never loaded.
                ready = !idx.isEmpty();
                Log.i(TAG, "音频包就绪 " + version + " 共 " + idx.size() + " 条");
            } catch (Throwable t) {
                // valueOf turns a null message into the text "null".
                lastError = String.valueOf(t.getMessage());
                Log.e(TAG, "音频包初始化失败: " + t);
            }
            // Runs after both success and failure, on the worker thread, so UI work must be posted
            // by the caller.
            if (onReady != null) onReady.run();
        }, "audio-bank-init");
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    /** 同步查询，命中返回 mp3 文件，否则 null。 */
    File lookup(String text, String tableId) {
        if (!ready || text == null) return null;
        // Only the text is normalised; tableId is used as-is. For example, "T1" and "  hi   there
        // " give "T1|hi there". Keys in the index are stored without normalising, so they must
        // already be in this form to match.
        String key = tableId + "|" + norm(text);
        String rel = idx.get(key);
        if (rel == null) return null;
        File f = new File(dir(), rel + ".mp3");
        // A missing or zero-length clip counts as a miss, so a half-unpacked file is never played.
        return (f.exists() && f.length() > 0) ? f : null;
    }

    /**
     * For example, "  a \t b  " becomes "a b".
     */
    private static String norm(String s) {
        // 仅去首尾空白 + 把多空白压成单空格，其它标点 / 大小写都保留
        // The full-width space is listed separately because Java's \s only matches ASCII
        // whitespace.
        return s.trim().replaceAll("[\\s　]+", " ");
    }

    /** 播放命中文件，结束或失败后执行回调。 */
    void play(File f, float rate, Runnable onComplete) {
        // Stopping first keeps at most one player alive.
        stop();
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            mp.setDataSource(f.getAbsolutePath());
            // prepare is synchronous and blocks the calling thread while the local file opens.
            mp.prepare();
            mp.setOnCompletionListener(p -> {
                releasePlayer();
                if (onComplete != null) onComplete.run();
            });
            mp.setOnErrorListener((p, what, extra) -> {
                Log.w(TAG, "音频播放失败 what=" + what + " extra=" + extra + " file=" + f.getName());
                releasePlayer();
                if (onComplete != null) onComplete.run();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and onComplete runs once.
                return true;
            });
            // Stored before start so that stop() can reach a clip that is still playing.
            player = mp;
            // Speed is clamped to 0.5–2.0: 3.0 becomes 2.0, 0.2 becomes 0.5. A value such as 1.005
            // is within 0.01 of 1, so playback params are left alone.
            float r = Math.max(0.5f, Math.min(2.0f, rate));
            if (Math.abs(r - 1.0f) > 0.01f) {
                PlaybackParams pp = mp.getPlaybackParams();
                pp.setSpeed(r);
                // Pitch stays at 1 so a faster clip does not sound higher.
                pp.setPitch(1.0f);
                mp.setPlaybackParams(pp);
            }
            mp.start();
        } catch (Throwable t) {
            Log.w(TAG, "播放音频失败: " + t);
            try { mp.release(); } catch (Throwable ignore) {}
            player = null;
            if (onComplete != null) onComplete.run();
        }
    }

    void stop() {
        // Clearing before release stops a later stop or releasePlayer from releasing the same
        // instance twice; onComplete is not called here.
        MediaPlayer mp = player;
        player = null;
        if (mp != null) {
            try {
                mp.stop();
                mp.release();
            } catch (Throwable ignore) {}
        }
    }

    /**
     * Used after playback has already ended, so only release is needed.
     */
    private void releasePlayer() {
        MediaPlayer mp = player;
        player = null;
        if (mp != null) { try { mp.release(); } catch (Throwable ignore) {} }
    }

    // -------- 内部：解压 + 加载索引 ---------------------------------------

    /**
     * 检查 STAMP 文件里的 version 与 assets/index.json 的 version 是否一致：
     * 一致 → 跳过；不一致 → 解压包内 mp3，已存在且非空的文件跳过。
     */
    private void unpackIfNeeded() throws IOException {
        File d = dir();
        if (!d.exists() && !d.mkdirs()) {
            throw new IOException("建目录失败: " + d);
        }
        // Reads as "0" when the index cannot be read or parsed.
        String assetVer = peekAssetVersion();
        File stamp = new File(d, STAMP);
        if (stamp.exists()) {
            String got = readText(stamp).trim();
            // Versions are compared as exact strings after trimming.
            if (assetVer.equals(got)) {
                return; // 已是最新包，跳过
            }
        }
        long start = System.currentTimeMillis();
        int written = 0;
        try (ZipInputStream zin = new ZipInputStream(ctx.getAssets().open(ASSET_PACK))) {
            byte[] buf = new byte[16384];
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                // Zip folders are dropped: "a/x.mp3" and "b/x.mp3" both map to x.mp3, and the
                // first one written wins because the second finds a non-empty file.
                String name = new File(e.getName()).getName();
                if (!name.endsWith(".mp3")) continue;
                File out = new File(d, name);
                // Existing clips are kept even after a version change, so a clip changed under the
                // same name is not replaced.
                if (out.exists() && out.length() > 0) continue; // 已存在不覆盖
                // Writing to ".part" and then renaming means an interrupted copy never sits under
                // the final name; a leftover .part is overwritten on the next run.
                File tmp = new File(d, name + ".part");
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp)) {
                    int n;
                    while ((n = zin.read(buf)) > 0) fos.write(buf, 0, n);
                }
                // A failed rename discards the temp file and is not counted in written.
                if (!tmp.renameTo(out)) {
                    tmp.delete();
                    continue;
                }
                written++;
            }
        }
        // 写入新版本戳
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(stamp)) {
            // The stamp is written even if some renames failed, so the next start skips unpacking.
            fos.write(assetVer.getBytes("UTF-8"));
        }
        Log.i(TAG, "音频包解压 " + written + " 个文件，用时 " + (System.currentTimeMillis() - start) + "ms");
    }

    private String peekAssetVersion() {
        try (java.io.InputStream in = ctx.getAssets().open(ASSET_INDEX)) {
            JSONObject root = new JSONObject(readAll(in));
            // Uses the same "0" default as the error path, so an index without "v" also unpacks
            // only once.
            return root.optString("v", "0");
        } catch (Throwable t) {
            return "0";
        }
    }

    /**
     * A missing or malformed index throws here, and initAsync records it in lastError.
     */
    private void loadIndex() throws Exception {
        JSONObject root;
        try (java.io.InputStream in = ctx.getAssets().open(ASSET_INDEX)) {
            root = new JSONObject(readAll(in));
        }
        version = root.optString("v", "");
        declared = root.optInt("total", 0);
        JSONObject byText = root.optJSONObject("byText");
        if (byText == null) return;
        // Keys keep the index text exactly as written; only lookup normalises its input.
        synchronized (idx) {
            java.util.Iterator<String> tIt = byText.keys();
            while (tIt.hasNext()) {
                String tableId = tIt.next();
                JSONObject texts = byText.optJSONObject(tableId);
                if (texts == null) continue;
                java.util.Iterator<String> kIt = texts.keys();
                while (kIt.hasNext()) {
                    String text = kIt.next();
                    String rel = texts.optString(text, "");
                    // Entries with an empty clip name are skipped.
                    if (rel.isEmpty()) continue;
                    idx.put(tableId + "|" + text, rel);
                }
            }
        }
    }

    // -------- io helpers ---------------------------------------------------

    private static String readAll(java.io.InputStream in) throws IOException {
        // Reads until read returns zero or less, then decodes the bytes as UTF-8.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return new String(bo.toByteArray(), "UTF-8");
    }

    /**
     * Any read failure yields "", which never equals the asset version, so an unreadable stamp
     * forces an unpack.
     */
    private static String readText(File f) {
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            return readAll(in);
        } catch (Throwable t) { return ""; }
    }
}
