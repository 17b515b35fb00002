/*
 * Builds GameActivity, whose onCreate calls PlayRec.init, then pumps the main looper until the
 * activity marks itself answered or a minute passes, and prints the activity's log.
 */
package com.example.playsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host's part: Robolectric starts the game's activity, and this prints what PlayRec answered. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void runGame() throws InterruptedException {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        long deadline = System.currentTimeMillis() + 60000;
        while (!game.answered && System.currentTimeMillis() < deadline) {
            // Runs the tasks queued on the main looper, where the init result may be delivered.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("---- PlayRec example ----\n" + game.log + "-------------------------");
    }
}
