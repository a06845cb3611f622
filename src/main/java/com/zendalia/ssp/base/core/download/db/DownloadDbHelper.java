/*
 * Keeps download records and install counts in an SQLite database through one shared helper
 * instance. The download_info table holds one row per download URL, written by save from a
 * DownloadItem and read back by query as new DownloadItem objects, split by whether each row's
 * start time plus its expiration time has passed. The install_failed_table_name table counts each
 * app name and package pair, and getInstallFailedJson reports those counts. Every public data
 * method is synchronized on the helper.
 */
package com.zendalia.ssp.base.core.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zendalia.ssp.base.SdkUtils;
import com.zendalia.ssp.base.core.download.model.DownloadItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class DownloadDbHelper extends SQLiteOpenHelper {

    private static DownloadDbHelper instance;

    /**
     * The helper is created lazily on the first call; the synchronized method makes concurrent
     * first calls share a single instance.
     */
    public static synchronized DownloadDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDbHelper(context);
        }
        return instance;
    }

    DownloadDbHelper(Context context) {
        super(context, "ssp_download_info.db", null, 3);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS download_info (" +
                " name TEXT" +
                " , size INTEGER" +
                " , description TEXT" +
                " , down_url TEXT" +
                " , downloaded_tracker TEXT" +
                " , installed_tracker TEXT" +
                " , app_icon TEXT" +
                " , app_version TEXT" +
                " , reserve_1 TEXT" +
                " , reserve_2 TEXT" +
                " , open_tracker TEXT" +
                " , click_tracker TEXT" +
                " , deep_link_tracker TEXT" +
                " , deep_link_path TEXT" +
                " , down_path TEXT" +
                " , file_state INTEGER" +
                " , download_expiration_time INTEGER" +
                " , start_time INTEGER" +
                " , net_type INTEGER" +
                " , e_tag TEXT" +
                " ,PRIMARY KEY(down_url)" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS install_failed_table_name (" +
                " app_name TEXT" +
                " , app_package_name TEXT" +
                " , count INTEGER DEFAULT 0" +
                " , PRIMARY KEY(app_name , app_package_name)" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables and recreates them, so every stored row is lost.
        db.execSQL("DROP TABLE IF EXISTS download_info");
        db.execSQL("DROP TABLE IF EXISTS install_failed_table_name");
        onCreate(db);
    }

    /**
     * Updates the item's row, or inserts it stamped with the current time as its start_time.
     */
    public synchronized void save(DownloadItem item) {
        ContentValues v = new ContentValues();
        v.put("name", item.getName());
        v.put("size", item.getTotalFileSize());
        v.put("description", item.getDescription());
        v.put("down_url", item.getDownloadUrl());
        v.put("downloaded_tracker", item.getDownloadedTracker());
        v.put("installed_tracker", item.getInstalledTracker());
        v.put("open_tracker", item.getOpenTracker());
        v.put("click_tracker", item.getClickTracker());
        v.put("deep_link_tracker", item.getDeepLinkTracker());
        v.put("deep_link_path", item.getDeepLinkPath());
        v.put("down_path", item.getSavePath());
        v.put("file_state", item.getCurrentState());
        v.put("download_expiration_time", item.getExpirationTime());
        v.put("e_tag", item.getETag());
        SQLiteDatabase db = getWritableDatabase();
        // The row is updated first, and only when no row matches is it inserted with start_time.
        // Later saves therefore keep the first start_time, and expiration is counted from the
        // first save.
        if (db.update("download_info", v, "down_url = ?", new String[]{item.getDownloadUrl()}) == 0) {
            v.put("start_time", System.currentTimeMillis());
            db.insert("download_info", null, v);
        }
    }

    public synchronized void delete(String url) {
        getWritableDatabase().delete("download_info", "down_url = ?", new String[]{url});
    }

    /**
     * The stored downloads that are past their expiration (expired true) or not (false).
     */
    public synchronized List<DownloadItem> query(boolean expired) {
        List<DownloadItem> items = new ArrayList<DownloadItem>();
        Cursor c = null;
        try {
            // The current time is bound as a text argument and the sum has no column affinity, so
            // without the CAST SQLite would compare a number with text. Example: a start of 1000
            // with an expiration of 86400000 gives 86401000, which is expired at a current time of
            // 86401500.
            c = getReadableDatabase().query("download_info", null, "start_time + download_expiration_time "
                    + (expired ? "<" : ">=") + " CAST(? AS INTEGER)", new String[]{String.valueOf(System.currentTimeMillis())}, null, null, null);
            while (c.moveToNext()) {
                // Only the columns written by save are read back, so localFileSize starts at 0 on
                // every returned item.
                DownloadItem item = new DownloadItem();
                item.setName(c.getString(c.getColumnIndex("name")));
                item.setTotalFileSize(c.getLong(c.getColumnIndex("size")));
                item.setDescription(c.getString(c.getColumnIndex("description")));
                item.setDownloadUrl(c.getString(c.getColumnIndex("down_url")));
                item.setDownloadedTracker(c.getString(c.getColumnIndex("downloaded_tracker")));
                item.setInstalledTracker(c.getString(c.getColumnIndex("installed_tracker")));
                item.setOpenTracker(c.getString(c.getColumnIndex("open_tracker")));
                item.setClickTracker(c.getString(c.getColumnIndex("click_tracker")));
                item.setDeepLinkTracker(c.getString(c.getColumnIndex("deep_link_tracker")));
                item.setDeepLinkPath(c.getString(c.getColumnIndex("deep_link_path")));
                item.setSavePath(c.getString(c.getColumnIndex("down_path")));
                item.setCurrentState(c.getInt(c.getColumnIndex("file_state")));
                item.setExpirationTime(c.getLong(c.getColumnIndex("download_expiration_time")));
                item.setETag(c.getString(c.getColumnIndex("e_tag")));
                items.add(item);
            }
        } finally {
            SdkUtils.closeCursor(c);
        }
        return items;
    }

    /**
     * Counts one install handed to the installer; the row goes when the package is added.
     */
    public synchronized void addInstallFailed(String appName, String packageName) {
        // String.valueOf turns a null name into the text "null", so null arguments are still
        // stored and matched as that text.
        String[] args = {String.valueOf(appName), String.valueOf(packageName)};
        SQLiteDatabase db = getWritableDatabase();
        // INSERT OR IGNORE creates the row with a count of 0 only the first time, and the UPDATE
        // then adds one, so the first call for a pair leaves 1 and the second leaves 2.
        db.execSQL("INSERT OR IGNORE INTO install_failed_table_name (app_name, app_package_name) VALUES (?, ?)", args);
        db.execSQL("UPDATE install_failed_table_name SET count = count + 1 WHERE app_name = ? AND app_package_name = ?", args);
    }

    public synchronized void removeInstallFailed(String packageName) {
        // Removes the package's rows under every app name.
        getWritableDatabase().delete("install_failed_table_name", "app_package_name = ?", new String[]{packageName});
    }

    /**
     * [{"app_name", "app_package_name", "count"}, ...] of the installs not completed, or null when none.
     */
    public synchronized String getInstallFailedJson() {
        Cursor c = null;
        try {
            c = getReadableDatabase().query("install_failed_table_name", null, null, null, null, null, null);
            JSONArray array = new JSONArray();
            while (c.moveToNext()) {
                array.put(new JSONObject().put("app_name", c.getString(c.getColumnIndex("app_name")))
                        .put("app_package_name", c.getString(c.getColumnIndex("app_package_name")))
                        .put("count", c.getInt(c.getColumnIndex("count"))));
            }
            // An empty table gives null, and so does any exception raised while building the JSON.
            return array.length() == 0 ? null : array.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            SdkUtils.closeCursor(c);
        }
    }

}
