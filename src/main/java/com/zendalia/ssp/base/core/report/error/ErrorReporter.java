/*
 * Uploads SDK error reports as JSON through ErrorReportTask and keeps failed ones in the
 * error_cache table for later resending. The constructor restores the on/off switch and the
 * message filter keywords from preferences, and handleConfig replaces and saves both from each
 * successful upload reply. report checks the code range, builds the JSON unless a filter keyword
 * matches, and starts a task. reportCached drains the cache at most once per 30 minutes, and
 * reportInstallFailed sends install failures at most once per 24 hours. Failed sends go back into
 * the cache through saveError.
 */
package com.zendalia.ssp.base.core.report.error;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.download.db.DownloadDbHelper;
import com.zendalia.ssp.base.core.report.db.DatabaseManager;
import com.zendalia.ssp.base.util.DeviceInfo;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * brief 错误上报
 */
public final class ErrorReporter {

    private static ErrorReporter instance;

    private DatabaseManager dbManager;
    /**
     * Static so that ErrorReportTask.process can check it; it stays true until preferences or a
     * server reply say otherwise.
     */
    static boolean enabled = true;
    /**
     * Volatile and only ever replaced whole by loadFilters, so buildJson always iterates one
     * complete set.
     */
    private volatile Set<String> filterKeywords = new HashSet<String>();

    private ErrorReporter() {
        enabled = SdkUtils.getAdInfoPrefs().getBoolean("error_msg_switch", true);
        dbManager = DatabaseManager.getInstance();
        try {
            String erroMsgData = SdkUtils.getAdInfoPrefs().getString("error_msg_data", "");
            // With no stored filter list the constructor stops here, leaving the filter set empty.
            if (TextUtils.isEmpty(erroMsgData)) {
                return;
            }
            loadFilters(new JSONArray(erroMsgData));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public void report(ErrorInfo errorInfo, int errorCode, String errorMsg) {

        if (errorInfo == null) {
            Logger.debug("errorInfo == null");
            // A report still goes out, with only the code and message set and the other fields
            // null or zero.
            errorInfo = new ErrorInfo();
        }

        // 只上报 (-1280, 0] 范围内的错误码
        if (errorCode > 0 || errorCode <= -1280) {
            return;
        }
        errorInfo.errorCode = errorCode;
        errorInfo.errorMsg = errorMsg;

        String json = buildJson(errorInfo);
        // buildJson returns null when a filter keyword matches, which ends the report here.
        if (TextUtils.isEmpty(json)) {
            Logger.warn("Json为空，没有错误信息上报，任务中断");
            return;
        }
        new ErrorReportTask(json).process();

    }

    private String buildJson(ErrorInfo info) {

        for (String keyword : filterKeywords) {
            // This is a plain substring match: the keyword "timeout" suppresses the message
            // "connect timeout".
            if (info.errorMsg.contains(keyword)) {
                Logger.debug("不发送本次错误信息 信息如下:");
                Logger.debug("错误码：" + info.errorCode);
                Logger.debug("错误信息：" + info.errorMsg);
                return null;
            }
        }

        JSONStringer stringer = new JSONStringer();

        try {
            stringer.object()
                    .key("response_id").value(info.responseId)
                    .key("create_time").value(Logger.formatTime(System.currentTimeMillis()))
                    .key("request_time").value(info.requestTime)
                    .key("return_time").value(info.returnTime)
                    .key("connect_type").value(DeviceInfo.getNetworkType())
                    .key("appId").value(info.appId)
                    .key("ad_slot_id").value(info.adSlotId)
                    .key("ad_type").value(info.adType)
                    .key("ero_code").value(info.errorCode)
                    .key("ero_msg").value(info.errorMsg)
                    .endObject();
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns the exception text, which is not empty, so report still uploads it as the
            // body.
            return e.toString();
        }

        return stringer.toString();
    }


    final void handleConfig(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The switch is on only when "swich" is the string "1". A missing "swich" or
            // "emgSwich" key throws into the catch; when "emgSwich" is the missing one, the switch
            // change is already saved while the old filters remain.
            boolean enable = "1".equals(jsonObject.getString("swich"));
            if (enabled != enable) {
                enabled = enable;
                SdkUtils.getAdInfoPrefs().edit().putBoolean("error_msg_switch", enable).commit();
            }
            JSONArray jsonArray = jsonObject.getJSONArray("emgSwich");
            // Saved as JSON text so that the constructor can rebuild the filters on the next
            // start.
            SdkUtils.getAdInfoPrefs().edit().putString("error_msg_data", jsonArray.toString()).commit();
            loadFilters(jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadFilters(JSONArray jsonArray) {
        // Filled in a new set that then replaces the one buildJson may be reading, so a null or
        // empty array removes all filters. A JSON error partway keeps only the entries read before it.
        Set<String> keywords = new HashSet<String>();
        if (jsonArray != null && jsonArray.length() > 0) {
            try {

                for (int i = 0; i < jsonArray.length(); i++) {
                    keywords.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        filterKeywords = keywords;
    }


    /**
     * Reads every cached message into a set, so identical messages are sent once, and then deletes
     * all rows. The rows are gone before any resend, so a failed resend is only kept because the
     * task calls saveError again. If the query throws, the delete is skipped and the rows stay.
     */
    private synchronized Set<String> loadCache() {
        Cursor cursor = null;
        Set<String> result = new HashSet<String>();
        try {
            SQLiteDatabase database = dbManager.openDatabase();
            cursor = database.query("error_cache", new String[]
                    {"_id", "error_msg"}, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String erroMsg = cursor.getString(cursor.getColumnIndex("error_msg"));
                    result.add(erroMsg);
                    cursor.moveToNext();
                }
            }
            database.delete("error_cache", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the cursor before releasing this method's database reference.
            com.zendalia.ssp.base.SdkUtils.closeCursor(cursor);
            dbManager.closeDatabase();
        }
        return result;
    }

    final void saveError(String errorMsg) {
        // The database is opened outside the lock; the finally block releases that reference
        // whether or not the insert succeeds.
        SQLiteDatabase database = dbManager.openDatabase();
        synchronized (DatabaseManager.class) {
            try {
                ContentValues values = new ContentValues();
                values.put("error_msg", errorMsg);
                database.insert("error_cache", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dbManager.closeDatabase();
            }
        }
    }

    public synchronized void reportCached() {
        if (DeviceInfo.getNetworkType() == -1) {
            return;
        }
        // 获取上次上报时间 间隔不足30分钟 不执行上报逻辑
        long time = 1800 * 1000;
        // 1800 * 1000 ms is 30 minutes. The timestamp is written only when the cache held
        // something, so checks that find it empty do not restart the wait.
        if (SdkUtils.isTimeExpired("lastPostEro", time)) {
            Set<String> errorCache = loadCache();
            if (errorCache.isEmpty()) {
                Logger.info("没有错误缓存！");
                return;
            }
            // 缓存获取到了，更新上次上报事件
            SdkUtils.getAdInfoPrefs().edit()
                    .putLong("lastPostEro", System.currentTimeMillis())
                    .commit();

            for (String msg : errorCache) {
                // Cached entries are the full JSON bodies saved by ErrorReportTask, so each one is
                // sent unchanged as its own request.
                new ErrorReportTask(msg).process();
            }
        } else {
            Logger.info("距离上次发送错误缓存的时间不足30分钟");
        }
    }

    public synchronized void reportInstallFailed() {
        if (DeviceInfo.getNetworkType() == -1) {
            return;
        }
        // 获取上次上报时间 间隔不足24小时 不执行上报逻辑
        long time = 24 * 60 * 60 * 1000;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms.
        if (!SdkUtils.isTimeExpired("report_install_failed_last_time", time)) {
            Logger.info("距离上次发送不足24小时");
            return;
        }
        // 上报安装失败的日志
        String json = DownloadDbHelper.getInstance(SdkUtils.getContext())
                .getInstallFailedJson();
        if (TextUtils.isEmpty(json)) {
            Logger.warn("没有安装错误信息上报,任务中断");
            return;
        }
        new ErrorReportTask(json).process();
        // The time is stored after the task starts, whatever its outcome; a failed send goes to
        // the error cache and is resent by reportCached.
        SdkUtils.getAdInfoPrefs().edit()
                .putLong("report_install_failed_last_time", System.currentTimeMillis()).commit();
    }
}
