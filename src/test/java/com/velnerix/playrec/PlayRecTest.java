/*
 * Exercises PlayRec's recording calls after a full init in @Before, with MagicRec answering them.
 * PlayRec.exit runs after each test so recording state does not carry over. Saved video ids are
 * collected through saveListener, and window calls are checked through the requests MagicRec logs.
 * MagicRec keeps its state in statics, so sWindowRequests still holds entries from earlier tests
 * unless cleared. That is why sdkWindows clears it first and keepAndShareVideos looks only at the
 * last entry.
 */
package com.velnerix.playrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velnerix.magicsdk.MagicRec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Calls a game makes once PlayRec has started the SDK that the example game links in. */
@RunWith(RobolectricTestRunner.class)
public class PlayRecTest {
    private final List<String> saved = new ArrayList<>();
    private final PlayRec.PlayRecVideoSaveListener saveListener = saved::add;

    @Before
    public void initFromGame() throws InterruptedException {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        InitRecorder listener = new InitRecorder();
        PlayRec.init(game, "game-key", listener);
        assertEquals(PlayRec.INIT_DONE, listener.awaitResult());
    }

    @After
    public void exitSdk() {
        PlayRec.exit();
    }

    @Test
    public void recordStopAndSave() {
        assertTrue(PlayRec.setRecordingMode(PlayRec.RecordingMode_Clip));
        assertEquals(PlayRec.RecordingMode_Clip, PlayRec.getRecordingMode());
        // RecordingMode_ERR is refused, and the mode set above stays.
        assertFalse(PlayRec.setRecordingMode(PlayRec.RecordingMode_ERR));
        // Stopping before any start fails, since nothing is recording yet.
        assertFalse(PlayRec.stopRecording(null, false, null));
        assertTrue(PlayRec.startRecording());
        // A second start while already recording is refused.
        assertFalse(PlayRec.startRecording());
        assertTrue(PlayRec.isRecording());
        boolean[] stopped = {false};

        // The stop listener runs before stopRecording returns, so stopped[0] can be checked right
        // after, without waiting.
        assertTrue(PlayRec.stopRecording(() -> stopped[0] = true, true, saveListener));

        assertTrue(stopped[0]);
        assertFalse(PlayRec.isRecording());
        assertEquals(1, saved.size());
        assertTrue(new File(PlayRec.getVideoLocalPath(saved.get(0))).isFile());
    }

    @Test
    public void keepAndShareVideos() {
        // Before any stop there is no recording to save or share, so both calls are refused.
        assertFalse(PlayRec.saveVideoAfterStopRecording(saveListener));
        assertFalse(PlayRec.showShareVideoWindowAfterStopRecording());
        PlayRec.startRecording();
        // With saveVideo false the recording is stopped but not saved, which is what enables the
        // later save, share and clip calls.
        PlayRec.stopRecording(null, false, null);
        assertTrue(saved.isEmpty());

        assertTrue(PlayRec.saveVideoAfterStopRecording(saveListener));
        assertTrue(PlayRec.showShareVideoWindowAfterStopRecording());
        // clipRecording saves a second video, so saved.get(1) is the clip that videoPreview then
        // asks for.
        assertTrue(PlayRec.clipRecording(saveListener));
        PlayRec.videoPreview(saved.get(1));

        assertEquals(2, saved.size());
        assertNotNull(PlayRec.getVideoLocalPath(saved.get(1)));
        assertNull(PlayRec.getVideoLocalPath("unknown-video"));
        assertEquals("preview:" + saved.get(1), last(MagicRec.sWindowRequests));
    }

    @Test
    public void sdkWindows() {
        MagicRec.sWindowRequests.clear();
        PlayRec.showWin();
        PlayRec.showUserVideoWin();
        PlayRec.showFloatingController();
        PlayRec.hideFloatingController();
        assertEquals(List.of("main", "userVideo", "floating:show", "floating:hide"), MagicRec.sWindowRequests);
    }

    @Test
    public void exFeatureMergesAfterInit() {
        PlayRec.setExFeature(Map.of("fps", 30));
        Map merged = PlayRec.setExFeature(Map.of("bitrate", 800));
        assertEquals(Map.of("fps", 30, "bitrate", 800), merged);
        assertEquals(merged, PlayRec.getExFeature());
    }

    @Test
    public void exitEndsTheSession() {
        PlayRec.startRecording();
        // exit ends both the recording and the initialized state, so the later calls fail until
        // init runs again.
        PlayRec.exit();
        assertFalse(PlayRec.isRecording());
        assertFalse(PlayRec.startRecording());
        assertEquals(PlayRec.RecordingMode_ERR, PlayRec.getRecordingMode());
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }
}
