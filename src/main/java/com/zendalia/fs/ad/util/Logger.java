/*
 * Static logging front end over android.util.Log that tags each message with the calling class and
 * prefixes the calling method name and line number. One static level gates every call: any value
 * above zero turns all output on, zero or below turns it off, and it starts at zero. setLevel
 * forces the level to 5 when the clipboard's first item equals a fixed token, so logging can be
 * turned on regardless of the level passed in.
 */
package com.zendalia.fs.ad.util;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evnodor.ProxyCacheUtils;

/**
 * Logger
 *
 */
public final class Logger {

    /**
     * Only ever compared with zero, so which positive value is set does not change what gets
     * logged.
     */
    private static int logLevel = 0;
    private static String debugToken = "c372e6227d4a89c55d36addf72c7ea3f";

    /**
     * @param level log level
     */
    public static void setLevel(int level) {
        // The clipboard is checked only during this call; changing it later has no effect until
        // setLevel is called again.
        if (isDebugClipboardSet()) {
            logLevel = 5;
        } else {
            logLevel = level;
        }
    }

    private static boolean isDebugClipboardSet() {
        try {
            ClipboardManager cmb = (ClipboardManager) ProxyCacheUtils.getContext().getSystemService(Context
                    .CLIPBOARD_SERVICE);
            // A missing clip, an empty clip or an item without text throws here and is caught, so
            // the check returns false.
            String text = cmb.getPrimaryClip().getItemAt(0).getText().toString();
            if (TextUtils.equals(debugToken, text)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void debug(String message) {
        if (logLevel > 0) {
            // traces[0] is this method and traces[1] its caller, so the tag names the caller's
            // class; formatMessage gets the same array and reports that caller too. Routing these
            // calls through another helper would shift the index to the wrong frame.
            StackTraceElement[] traces = new Throwable().getStackTrace();
            Log.d(traces[1].getClassName(), formatMessage(traces, message));
        }
    }

    public static void info(String message) {
        if (logLevel > 0) {
            StackTraceElement[] traces = new Throwable().getStackTrace();
            Log.i(traces[1].getClassName(), formatMessage(traces, message));
        }
    }

    public static void warn(String message) {
        if (logLevel > 0) {
            StackTraceElement[] traces = new Throwable().getStackTrace();
            Log.w(traces[1].getClassName(), formatMessage(traces, message));
        }
    }

    public static void error(String message) {
        if (logLevel > 0) {
            StackTraceElement[] traces = new Throwable().getStackTrace();
            Log.e(traces[1].getClassName(), formatMessage(traces, message));
        }
    }

    /**
     * 捕获异常信息
     */
    public static void logException(Throwable throwable) {
        if (logLevel > 0) {
            // Collects the throwable's frames, then its message, then the frames of its direct
            // cause only; deeper causes are not included.
            StringBuffer sb = new StringBuffer();
            StackTraceElement[] stack = throwable.getStackTrace();
            for (StackTraceElement stackTraceElement : stack) {
                sb.append(stackTraceElement.toString() + "\n");
            }
            sb.append("\ncauseBy:" + throwable.getMessage() + "\n");
            Throwable exCause = throwable.getCause();
            if (exCause != null) {
                StackTraceElement[] causeStack = exCause.getStackTrace();
                for (StackTraceElement stackTraceElement : causeStack) {
                    sb.append(stackTraceElement.toString() + "\n");
                }
            }
            String errorMsg = sb.toString();
            StackTraceElement[] traces = new Throwable().getStackTrace();
            Log.e(traces[1].getClassName(), formatMessage(traces, errorMsg));
        }
    }

    private synchronized static String formatMessage(StackTraceElement[] t, String message) {
        // Reads frame 1, the caller of the public logging method, producing for example
        // "load(L:42)  message".
        return String.format("%s(L:%d)  %s", t[1].getMethodName(), t[1].getLineNumber(), message);
    }
}
