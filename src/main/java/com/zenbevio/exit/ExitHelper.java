package com.zenbevio.exit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ExitHelper {
    /**
     * The context is unused; ExitHelper$1 is posted to the main looper and ends the process there.
     */
    static public void quitApp(Context context) {
        new Handler(Looper.getMainLooper()).post(new ExitHelper$1());
    }
}
