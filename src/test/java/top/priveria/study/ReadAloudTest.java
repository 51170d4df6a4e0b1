/*
 * Tests the bridge's speakText path. A word is first looked up in the unpacked audio pack and
 * played with MediaPlayer; otherwise it is spoken by the system TextToSpeech, and either way the
 * page gets DONE when the request ends. readyTts fires the engine's init callback with SUCCESS, so
 * each test decides when the engine counts as ready. audio reads the pack's hit and miss counters
 * from the status JSON, and ratePercent reads the rate the engine was last given.
 */
package top.priveria.study;

import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ReadAloudTest extends AppHarness {

    private JSONObject audio() throws Exception {
        return new JSONObject(bridge.getTtsStatus()).getJSONObject("audio");
    }

    private TextToSpeech readyTts() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /** The speech rate the engine is given, in percent. */
    private static int ratePercent(TextToSpeech tts) {
        // TextToSpeech has no getter for the speech rate, so the test reads the engine's private
        // parameter bundle by reflection, where the rate is kept as a whole percent.
        return ((Bundle) ReflectionHelpers.getField(tts, "mParams")).getInt("rate");
    }

    @Test
    public void packedWordPlaysFromTheUnpackedPackThenTellsThePage() throws Exception {
        // The pack is unpacked in the background at launch, so the test waits until the status
        // reports audio as ready before speaking.
        await(() -> { try { return audio().getBoolean("ready"); } catch (Exception e) { return false; } });
        File dir = new File(activity.getFilesDir(), "studyaudio");
        File mp3 = new File(dir, "en_good_morning.mp3");
        // Tells the media shadow that this clip exists and lasts 400 ms, so its playback completes
        // within the one second idled below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(400, 0));

        mark();
        // Outer spaces are trimmed and inner runs of spaces become one underscore, so this text
        // maps to en_good_morning.mp3 and counts as a hit.
        bridge.speakText("  good   morning ", "en", 1.0f);
        // Nothing is sent to the page while the clip is still playing.
        assertEquals(MARK, lastJs());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(DONE, lastJs());
        assertEquals(1, audio().getInt("hit"));

        // The stamp holds the index version; a second start with that version unpacks nothing.
        assertEquals("1", new String(Files.readAllBytes(new File(dir, ".unpacked").toPath())));
        // The file deleted here stays missing after a new AudioBank starts, which shows the stamp
        // made the second start skip unpacking.
        assertTrue(new File(dir, "en_apple.mp3").delete());
        CountDownLatch again = new CountDownLatch(1);
        AudioBank second = new AudioBank(activity);
        second.initAsync(again::countDown);
        assertTrue(again.await(20, TimeUnit.SECONDS));
        assertTrue(second.isReady());
        assertFalse(new File(dir, "en_apple.mp3").exists());

        // A word outside the pack counts a miss and goes on to the TTS, which is not ready yet.
        mark();
        bridge.speakText("banana", "en", 1.0f);
        assertEquals(DONE, lastJs());
        assertEquals(1, audio().getInt("miss"));
        assertEquals(activity.getString(R.string.tts_missing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missedWordIsSpokenByTheSystemTtsAndOnlyTheCurrentOneReportsDone() {
        AudioManager am = activity.getSystemService(AudioManager.class);
        // The volume is set low first; once the engine is ready the app sets media volume to
        // round(max * 0.8).
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // One voice is a US network voice with higher quality and one is a local UK voice; the app
        // picks the local one, while the language stays US.
        ShadowTextToSpeech.addVoice(new Voice("en-net", Locale.US, 400, 200, true, null));
        ShadowTextToSpeech.addVoice(new Voice("en-local", Locale.UK, 300, 200, false, null));
        TextToSpeech tts = readyTts();
        assertEquals(Math.round(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8f),
                am.getStreamVolume(AudioManager.STREAM_MUSIC));

        mark();
        // A rate of 5 is clamped to 200 % and 0.1 below is raised to 30 %, so the engine rate
        // always stays between those limits.
        bridge.speakText("banana", "en", 5f);
        assertEquals(DONE, lastJs());
        assertEquals("banana", shadowOf(tts).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).getQueueMode());
        assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
        assertEquals("en-local", shadowOf(tts).getCurrentVoice().getName());
        assertEquals(200, ratePercent(tts));

        // This request flushes the earlier one, and since pear is now current, a done callback for
        // utterance u1 sends nothing to the page.
        bridge.speakText("pear", "en", 0.1f);
        idle();
        assertEquals(30, ratePercent(tts));
        mark();
        shadowOf(tts).getUtteranceProgressListener().onDone("u1");
        assertEquals(MARK, lastJs());
    }

    @Test
    public void emptyTextMissingLanguageAndRepeatedFailuresEndCleanly() {
        TextToSpeech tts = readyTts();
        mark();
        // Blank text ends at once with DONE and reaches neither the pack nor the engine.
        bridge.speakText("  ", "zh", 1f);
        assertEquals(DONE, lastJs());
        assertNull(shadowOf(tts).getLastSpokenText());

        // No English voice data: the hint shows once, and each request still ends.
        mark();
        bridge.speakText("banana", "en", 1f);
        assertEquals(DONE, lastJs());
        assertEquals(activity.getString(R.string.tts_missing_en), ShadowToast.getTextOfLatestToast());
        // A repeated request shows no new toast, so the hint appears once, and the request still
        // ends without speaking.
        int toasts = ShadowToast.shownToastCount();
        bridge.speakText("banana", "en", 1f);
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(shadowOf(tts).getLastSpokenText());

        UtteranceProgressListener listener = shadowOf(tts).getUtteranceProgressListener();
        // After six synthesis errors in a row exactly one failure dialog is shown, not one per
        // error.
        for (int i = 0; i < 6; i++) listener.onError("x" + i, TextToSpeech.ERROR_SYNTHESIS);
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(activity.getString(R.string.tts_fail_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void stopSpeakStopsTheTtsAndNoDoneFollows() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        TextToSpeech tts = readyTts();
        bridge.speakText("香蕉", "zh", 1f);
        // runOneTask runs only the posted speak task, so the check sees the spoken text before
        // anything else runs.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertEquals("香蕉", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.SIMPLIFIED_CHINESE, shadowOf(tts).getCurrentLanguage());
        mark();
        // stopSpeak stops the engine, and the page gets no DONE for the interrupted utterance.
        bridge.stopSpeak();
        assertEquals(MARK, lastJs());
        assertTrue(shadowOf(tts).isStopped());
    }
}
