/*
 * Covers PlayRec.init as a game calls it. The first test checks that before init the recording
 * calls answer false, null or RecordingMode_ERR. It then expects init to return INIT_IN_PROGRESS
 * and report INIT_DONE exactly once with no download, and an ex-feature map set before init to be
 * visible afterwards. The second test removes the app's meta-data and expects INIT_FAILED straight
 * away with no callback.
 */
package com.velnerix.playrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** PlayRec.init as a game runs it: the example's manifest names the game activity, ConfigEx01 links the SDK in. */
@RunWith(RobolectricTestRunner.class)
public class PlayRecInitTest {
    @Test
    public void initLoadsLinkedSdkAndHandsOverPendingExFeature() throws InterruptedException {
        assertFalse(PlayRec.startRecording());
        assertFalse(PlayRec.isRecording());
        assertFalse(PlayRec.stopRecording(null, true, null));
        assertFalse(PlayRec.clipRecording(null));
        assertEquals(PlayRec.RecordingMode_ERR, PlayRec.getRecordingMode());
        assertNull(PlayRec.getVideoLocalPath("any"));
        // Returns null while nothing is loaded, yet the map must still reach the SDK after init,
        // as checked below.
        assertNull(PlayRec.setExFeature(Map.of("fps", 30)));
        assertNull(PlayRec.getExFeature());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        InitRecorder listener = new InitRecorder();

        assertEquals(PlayRec.INIT_IN_PROGRESS, PlayRec.init(game, "game-key", listener));

        assertEquals(PlayRec.INIT_DONE, listener.awaitResult());
        assertEquals(List.of(PlayRec.INIT_DONE), listener.results);
        assertTrue(listener.downloads.isEmpty());
        assertEquals(Map.of("fps", 30), PlayRec.getExFeature());
        assertTrue(PlayRec.startRecording());
    }

    @Test
    public void initWithoutGameActivityMetaDataFailsAtOnce() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Without meta-data the game activity can't be read from the manifest, which is the
        // failure this test expects.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData = null;
        InitRecorder listener = new InitRecorder();

        assertEquals(PlayRec.INIT_FAILED, PlayRec.init(game, "game-key", listener));

        // Idling runs anything init posted, so an empty list means no result was posted at all.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.results.isEmpty());
    }
}
