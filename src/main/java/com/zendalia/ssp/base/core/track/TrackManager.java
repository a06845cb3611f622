/*
 * Sends tracking URLs and keeps the failed ones for a later resend. sendTracks and
 * sendTracksWithCallback start a TrackSendTask. Failed URLs come back through saveTrack into the
 * trackers table with their save time. resendSavedTracks empties that table and sends the URLs
 * saved within TRACK_EXPIRE_MS as a retry batch. Table access locks on DatabaseManager.class,
 * which is shared with the crash code.
 */
package com.zendalia.ssp.base.core.track;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zendalia.ssp.base.SdkUtils;
import com.zendalia.ssp.base.core.ad.callback.TrackerTaskListener;
import com.zendalia.ssp.base.core.report.db.DatabaseManager;
import com.zendalia.ssp.base.util.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * 监测上报管理类 
 */
public final class TrackManager {

	/**
	 * 24 hours in milliseconds. Saved URLs older than this are not resent.
	 */
	public static long TRACK_EXPIRE_MS = 86400000L;
	private static TrackManager instance;
	private DatabaseManager dbHelper;

	private TrackManager() { 
		dbHelper = DatabaseManager.getInstance();
	}

	public synchronized static TrackManager getInstance() {
		if (instance == null) {
			instance = new TrackManager();
		}
		return instance;
	}

	/**
	 * An empty set is only logged, and no task is created.
	 */
	public static void sendTracks(Set<String> tracks) {
		if (tracks.isEmpty()) {
			Logger.info("tracks isEmpty");
		} else {
			new TrackSendTask(tracks, null,false).process();
		}
	}

	/*
	 * type 为 0 时需要监听发送结果
	 */
	public static void sendTracksWithCallback(final int type, TrackerTaskListener listener,
			Set<String> tracks) {
		// Only type 0 passes the listener on. Any other type sends without a callback.
		if (type == 0) {
			new TrackSendTask(tracks, listener,false).process();
		} else {
			sendTracks(tracks);
		}
	}

	/*
	 * 补发数据库中保存的未过期监播
	 */
	final synchronized void resendSavedTracks() {
		// Marked as a retry so that its completion does not start another resend. URLs that fail
		// again are saved again by TrackSendTask.
		TrackSendTask task = new TrackSendTask(takeTrackUrls(), null, true);
		task.process();
	}

	// 取出未过期的监播并清空表
	private Set<String> takeTrackUrls() {
		Set<String> trackKeyword = new HashSet<String>();
		// For example, with now at 1,000,000,000 ms the cutoff is 913,600,000, and only rows saved
		// at or after it are read.
		long expireTime = System.currentTimeMillis() - TRACK_EXPIRE_MS;
		synchronized (DatabaseManager.class) {
			Cursor cursor = null;
			try {
				SQLiteDatabase database = dbHelper.openDatabase();
				cursor = database.query("trackers", 
						new String[] {"_id", "url"},
						"last_request_time >= ?",
						new String[] { String.valueOf(expireTime) }, null, null,
						"last_request_time");
				if (cursor.moveToFirst()) {
					final int column_url = cursor
							.getColumnIndex("url");
					do {
						// A HashSet removes duplicate URLs and does not keep the last_request_time
						// order of the query.
						trackKeyword.add(cursor.getString(column_url));
					} while (cursor.moveToNext());
				}
				// Deletes all rows, expired ones included, after reading. If the query throws, the
				// delete is skipped and the rows stay.
				database.delete("trackers", null, null);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				SdkUtils.closeCursor(cursor);
				dbHelper.closeDatabase();
			}
			return trackKeyword;
		}
	}


	/*
	 * 保存发送失败的监播，以便补发
	 */
	final void saveTrack(String str) {
		// Null or empty strings are not stored. The insert runs in a transaction, and
		// endTransaction and closeDatabase run only if the database was opened.
		synchronized (DatabaseManager.class) {
			SQLiteDatabase database = null;
			try {
				if (!TextUtils.isEmpty(str)) {
					database = dbHelper.openDatabase();
					database.beginTransaction();
					Logger.debug( "track  : " + str);
					ContentValues values = new ContentValues();
					values.put("url", str);
					values.put("last_request_time",
							System.currentTimeMillis());
					database.insert("trackers", null,
							values);
					database.setTransactionSuccessful();
				} else {
					Logger.info("监播为空");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (database != null) {
					if (database.inTransaction()) {
						database.endTransaction();
					}
					dbHelper.closeDatabase();
				}
			}
		}
	}

}
