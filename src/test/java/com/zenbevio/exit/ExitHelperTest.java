/*
 * Verifies, without running it, that quitApp posts a runnable declared inside ExitHelper to the
 * main looper. It then removes that message so nothing runs during the test.
 */
package com.zenbevio.exit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExitHelperTest {

    /** quitApp hands its runnable (the one that ends the process) to the main looper; it is taken off unrun. */
    @Test
    public void quitAppPostsExitToMainLooper() {
        Looper main = Looper.getMainLooper();
        assertTrue(shadowOf(main).isIdle());
        ExitHelper.quitApp(RuntimeEnvironment.getApplication());
        // mMessages is the head of the queue's pending list, read by reflection because the queue
        // does not expose it. Since the looper was idle before the call, the head is quitApp's
        // message.
        Message m = ReflectionHelpers.getField(main.getQueue(), "mMessages");
        assertEquals(ExitHelper.class, m.getCallback().getClass().getEnclosingClass());
        assertEquals(main, m.getTarget().getLooper());
        m.getTarget().removeCallbacks(m.getCallback());
        assertTrue(shadowOf(main).isIdle());
    }
}
