/*
 * Creates the SQLite schema of three tables, each keyed by an autoincrement _id, and rebuilds all
 * of them from scratch on any version change.
 */
package com.zendalia.ssp.base.core.report.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens ssp_report.db: cached error reports, cached crash reports and trackers to resend.
 */
final class DbOpenHelper extends SQLiteOpenHelper {

    DbOpenHelper(Context context) {
        // Schema version 1 with the default cursor factory (null). Raising this number triggers
        // onUpgrade, which throws away every cached row.
        super(context, "ssp_report.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS error_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, error_msg TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS exception_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, exception_msg TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS trackers (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, last_request_time INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade drops every table and its rows before recreating them, so cached reports and
        // trackers do not survive a version change.
        db.execSQL("DROP TABLE IF EXISTS error_cache");
        db.execSQL("DROP TABLE IF EXISTS exception_cache");
        db.execSQL("DROP TABLE IF EXISTS trackers");
        onCreate(db);
    }
}
