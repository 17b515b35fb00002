/*
 * Acts as the init listener in the PlayRec tests. It records every init result and every download
 * progress pair in lists safe to read while callbacks add to them. awaitResult pumps the main
 * looper until a result arrives and fails the test after a minute.
 */
package com.velnerix.playrec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A game's init listener: keeps what PlayRec reported, and runs the main looper until it answers. */
public class InitRecorder implements PlayRec.PlayRecInitResultListener {
    public final List<Integer> results = new CopyOnWriteArrayList<>();
    public final List<int[]> downloads = new CopyOnWriteArrayList<>();

    @Override
    public void onInitResult(int ret) {
        assertTrue("init result off the main thread", Looper.myLooper() == Looper.getMainLooper());
        results.add(ret);
    }

    @Override
    public void onUpdateDownloading(int curSize, int totSize) {
        downloads.add(new int[] {curSize, totSize});
    }

    public int awaitResult() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse("no init result", results.isEmpty());
        // Returns only the first result; tests that care about repeated calls inspect results
        // themselves.
        return results.get(0);
    }
}
