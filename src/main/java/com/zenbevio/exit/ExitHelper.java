package com.zenbevio.exit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ExitHelper {
    /**
     * The context is unused; the Runnable is posted to the main looper and ends the process there.
     */
    static public void quitApp(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Ends the whole process with status 0, so no later code runs.
                System.exit(0);
            }
        });
    }
}
