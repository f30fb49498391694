/*
 * Keeps the paused main looper moving for tests whose work runs on other threads, and fetches the
 * options menu from the AppCompat toolbar.
 */
package com.gmail.heagoo.filemon.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper for tests while background threads (monitor, lsof, app loader) work. */
public final class MainLooper {

    /** Idles the main looper, 100 ms of its clock a step, until the condition holds (10 s at most). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor advances the looper clock so that delayed posts run, and the 20 ms real
            // sleep gives background threads time to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The options menu as AppCompat's action bar holds it. */
    public static Menu menu(Activity activity) {
        // Idling first runs any pending menu creation or invalidation before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }
}
