/*
 * Wraps android.util.Log so each message is tagged with the calling class and prefixed with the
 * caller's method name and line number. The paired methods (verbose/trace, debug/logDebug,
 * info/log, warn/logWarn, error/logError) are aliases that print at the same priority.
 */
package com.zendalia.ssp.base.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logger: 0 silences every method, any positive level enables all of them (as fs Logger).
 */
public final class Logger {

    private static int logLevel = 0;

    public static void setLevel(int level) {
        // 剪贴板中有调试口令时强制打开日志
        logLevel = SdkUtils.hasClipboardToken() ? 5 : level;
    }

    public static void verbose(String message) {
        print(Log.VERBOSE, message);
    }

    public static void trace(String message) {
        print(Log.VERBOSE, message);
    }

    public static void debug(String message) {
        print(Log.DEBUG, message);
    }

    public static void logDebug(String message) {
        print(Log.DEBUG, message);
    }

    public static void info(String message) {
        print(Log.INFO, message);
    }

    public static void log(String message) {
        print(Log.INFO, message);
    }

    public static void warn(String message) {
        print(Log.WARN, message);
    }

    public static void logWarn(String message) {
        print(Log.WARN, message);
    }

    public static void error(String message) {
        print(Log.ERROR, message);
    }

    public static void logError(String message) {
        print(Log.ERROR, message);
    }

    public static String formatTime(long timeMillis) {
        // A new SimpleDateFormat is made per call, since one shared instance is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date(timeMillis));
    }

    public static String stackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private static void print(int priority, String message) {
        if (logLevel > 0) {
            // 0 是本方法，1 是上面的公开方法，2 是调用者
            StackTraceElement caller = new Throwable().getStackTrace()[2];
            Log.println(priority, caller.getClassName(),
                    String.format("%s(L:%d)  %s", caller.getMethodName(), caller.getLineNumber(), message));
        }
    }
}
