// Stand-in for Youdao's ad SDK (com.youdao.sdk): init and terminate, which keep nothing here.
package com.youdao.sdk.common;

import android.content.Context;

public class YoudaoSDK {
    public static void init(Context context) {
    }

    public static void terminate() {
    }
}
