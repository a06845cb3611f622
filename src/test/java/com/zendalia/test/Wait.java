package com.zendalia.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Bounded waits for background work: the main looper is idled while the condition is polled. */
public final class Wait {

    private Wait() {
    }

    /** Idles the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean until(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.nanoTime() + millis * 1000000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.nanoTime() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Lets background work run for a while, idling the main looper meanwhile. */
    public static void settle(long millis) throws Exception {
        until(() -> false, millis);
    }
}
