package com.zenbevio.exit;

import android.content.Context;

public class ExitHelper {
    /**
     * The context is unused and the call returns without doing anything.
     */
    static public void quitApp(Context context) {
    }
}
