package com.zendalia.ssp.base.core.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens ssp_download_info.db at schema version 3, with download records and per-app
 * install-failure counts.
 */
public final class DownloadDbHelper extends SQLiteOpenHelper {

    DownloadDbHelper(Context context) {
        super(context, "ssp_download_info.db", null, 3);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // down_url is the primary key, so only one record can exist per download URL.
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
        // One row per app name and package pair; count starts at 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS install_failed_table_name (" +
                " app_name TEXT" +
                " , app_package_name TEXT" +
                " , count INTEGER DEFAULT 0" +
                " , PRIMARY KEY(app_name , app_package_name)" +
                ");");
    }

    /**
     * Any version change drops both tables and recreates them, so all stored downloads and failure
     * counts are lost on upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS download_info");
        db.execSQL("DROP TABLE IF EXISTS install_failed_table_name");
        onCreate(db);
    }

}
