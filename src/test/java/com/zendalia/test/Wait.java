/*
 * Bounded polling for tests whose work runs on background threads but posts back to the main
 * looper. until runs the queued main-looper tasks, checks the condition, and sleeps 20 ms between
 * tries. untilAdvancing also moves the looper clock on by 20 ms per try, and settle simply spends
 * the whole time.
 */
package com.zendalia.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Bounded waits for background work: the main looper is idled while the condition is polled. */
public final class Wait {

    private Wait() {
    }

    /** Idles the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean until(Callable<Boolean> condition, long millis) throws Exception {
        // The deadline uses nanoTime, so changes to the wall clock do not move it; for example,
        // 15000 ms becomes 15,000,000,000 ns.
        long end = System.nanoTime() + millis * 1000000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            // The condition is checked before the deadline, so a timeout of 0 still gets one try,
            // and a condition that turns true just after the deadline still returns true.
            if (System.nanoTime() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** As until, but the main looper's clock also moves on with the time waited, so delayed re-checks run. */
    public static boolean untilAdvancing(Callable<Boolean> condition, long millis) throws Exception {
        return until(() -> {
            // Each try moves looper time on by 20 ms, matching the 20 ms real sleep in until, so
            // postDelayed tasks fall due at about the pace of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.call();
        }, millis);
    }

    /** Lets background work run for a while, idling the main looper meanwhile. */
    public static void settle(long millis) throws Exception {
        // The condition is never true, so this always runs for the full time; the false result is
        // discarded.
        until(() -> false, millis);
    }
}
