/*
 * Shares one writable SQLite database among callers by reference count. The first openDatabase
 * opens it through DbOpenHelper, and the closeDatabase that brings the count back to zero closes
 * it. Each open must be paired with exactly one close, as the error cache code does in its finally
 * blocks.
 */
package com.zendalia.ssp.base.core.report.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zendalia.ssp.base.util.SdkUtils;

import java.util.concurrent.atomic.AtomicInteger;

/*brief 数据库管理
 */
public class DatabaseManager {

    private static SQLiteOpenHelper helper;
    private static DatabaseManager instance;

    private AtomicInteger refCount = new AtomicInteger();
    private SQLiteDatabase database;

    private DatabaseManager() {
        helper = new DbOpenHelper(SdkUtils.getContext());
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    public final synchronized SQLiteDatabase openDatabase() {
        // For example, two opens followed by one close leave the database open until the second
        // close.
        if (refCount.incrementAndGet() == 1) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public final synchronized void closeDatabase() {
        if (refCount.decrementAndGet() == 0) {
            if (database != null) {
                database.close();
            }
        }
    }

}
