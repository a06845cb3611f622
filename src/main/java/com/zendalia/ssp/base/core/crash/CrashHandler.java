/*
 * Captures uncaught exceptions, keeps only those whose stack trace text mentions the SDK package,
 * and stores each one as a JSON report row in the exception_cache table. Every path through
 * uncaughtException then hands the crash to the handler that was installed before, so the app's
 * own crash handling still runs. Stored rows are read back with loadExceptions and deleted with
 * clearExceptions by the upload flow that reportCrash starts. Database access locks on
 * DatabaseManager.class, the same lock the track code uses for the shared database.
 */
package com.zendalia.ssp.base.core.crash;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zendalia.ssp.base.core.ad.thread.TaskManager;
import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.core.report.db.DatabaseManager;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 可处理崩溃问题的类
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Lazily created single instance; getInstance is synchronized so only one is built even when
     * threads race.
     */
    private static CrashHandler instance;
    /**
     * Handler that was active before install ran; it stays null until install is called.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private DatabaseManager dbHelper;
    /**
     * Passed to each CrashReporter that reportCrash creates.
     */
    private volatile TaskManager taskManager;

    private CrashHandler() {
        lastErrorLog = "";
        dbHelper = DatabaseManager.getInstance();
        taskManager = new TaskManager();
    }

    public synchronized static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * Builds the full trace text, then either forwards the crash untouched, drops it as a repeat,
     * or saves it before forwarding.
     */
    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
        StringBuilder sb = new StringBuilder();
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        th.printStackTrace(printWriter);

        // Walks the cause chain and appends each cause's trace after the top-level trace.
        for (Throwable cause = th.getCause(); cause != null; cause = cause.getCause()) {
            cause.printStackTrace(printWriter);
        }
        sb.append(stringWriter.toString());
        com.zendalia.ssp.base.SdkUtils.closeQuietly(printWriter);
        String errorLog = sb.toString();
        Log.e("异常:", errorLog);
        // Crashes whose text does not contain the SDK package name are not stored, only forwarded.
        if (!errorLog.contains(SdkUtils.getSdkPackageName())) {
            Logger.info("非SSP-SDK内部崩溃  " + SdkUtils.getSdkPackageName());
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, th);
            }
            return;
        }
        // A trace identical to the last stored one is not saved again. This only compares against
        // the single most recent trace.
        if (lastErrorLog.equals(errorLog)) {
            Logger.info("重复捕获相同LOG,中断上报");
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, th);
            }
            return;
        }
        // Recorded before saving, so a repeat of this trace is skipped even if the insert fails.
        lastErrorLog = errorLog;
        saveException(buildReportJson(lastErrorLog));
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, th);
        }

    }

    /**
     * Must run after getInstance, because it registers the static instance. The previous handler
     * is read first so that it can still be called.
     */
    public final void install() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(instance);
    }

    /**
     * Builds one flat JSON object from device fields, the error text and the capture time in
     * milliseconds. On a JSONException the trace is printed and the stringer's current text is
     * returned as it is.
     */
    private static String buildReportJson(String errorInfo) {
        JSONStringer stringer = new JSONStringer();
        try {
            stringer.object()
                    .key("svr").value(DeviceInfo.sdkVersion)
                    .key("device").value(DeviceInfo.getDeviceName())
                    .key("cuid").value(DeviceInfo.getDeviceKey())
                    .key("client_id").value(DeviceInfo.getEncryptedImei())
                    .key("device_id").value(DeviceInfo.getEncryptedMacAddress())
                    .key("app_id").value(DeviceInfo.channel)
                    .key("ovr").value(DeviceInfo.getOsVersion())
                    .key("info_ms").value(DeviceInfo.getImei())
                    .key("os_id").value(DeviceInfo.getAndroidId())
                    .key("net_type").value("" + com.zendalia.ssp.base.util.DeviceInfo.getNetworkType())
                    .key("sn").value(DeviceInfo.sdkName)
                    .key("os_level").value(DeviceInfo.getSdkLevel())
                    .key("channel_id").value(DeviceInfo.sdkFlag)
                    .key("error_info").value(errorInfo)
                    .key("current_time").value(System.currentTimeMillis())
                    .endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stringer.toString();
    }

    /**
     * Inserts one row. closeDatabase in finally pairs with openDatabase even when the insert
     * throws.
     */
    private synchronized void saveException(String exceptionMsg) {
        SQLiteDatabase openDatabase = dbHelper.openDatabase();
        synchronized (DatabaseManager.class) {
            try {
                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("exception_msg", exceptionMsg);
                    openDatabase.insert("exception_cache", null, contentValues);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                dbHelper.closeDatabase();
            }
        }
    }

    /**
     * Returns a map from row _id to stored report JSON. The map is empty when the table has no
     * rows or the query fails.
     */
    final synchronized Map<String, String> loadExceptions() {
        Map<String, String> hashMap = new HashMap<String, String>();
        Cursor cursor = null;
        try {
            cursor = dbHelper.openDatabase().query("exception_cache", new String[]{"_id", "exception_msg"}, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    hashMap.put(cursor.getString(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            com.zendalia.ssp.base.SdkUtils.closeCursor(cursor);
            dbHelper.closeDatabase();
        }
        return hashMap;
    }

    /**
     * Deletes every stored report. CrashReporter calls this only after a successful upload.
     */
    final synchronized void clearExceptions() {
        try {
            dbHelper.openDatabase().delete("exception_cache", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.closeDatabase();
        }
    }

    /**
     * Last stored trace. The constructor sets it so the duplicate check can call equals before any
     * crash has been recorded.
     */
    private String lastErrorLog;

    /**
     * 上报崩溃日志
     */
    public final void reportCrash() {
        // A new reporter is made per call. Its process method applies the switch, network and
        // 24-hour checks before anything is sent.
        CrashReporter crashReporter = new CrashReporter();
        crashReporter.setTaskManager(taskManager);
        crashReporter.process();
    }
}
