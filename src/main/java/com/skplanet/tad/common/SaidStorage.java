/*
 * Keeps a said and its timestamp as two key/value rows in a SQLite file under an "inappad"
 * directory on external storage. writeSaid stores a bundle, and readSaid rebuilds one from
 * whatever rows exist. Both are synchronized on the class, so reads and writes in one process do
 * not overlap. Both skip the database when SdkUtils reports the sdcard unavailable: writeSaid then
 * does nothing, and readSaid returns a fresh SaidBundle.
 */
package com.skplanet.tad.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.skplanet.tad.content.SaidBundle;

import java.io.File;

public class SaidStorage {

	synchronized public static void writeSaid(Context context,
			SaidBundle saidBundle) {
		if (false == SdkUtils.isAvailableSdcard(context)) {
			Logger.logDebug("Storage.writeSaidToDatabase(), sdcard is not available.");
			return;
		}

		if (TextUtils.isEmpty(saidBundle.said)) {
			Logger.logDebug("Storage.writeSaidToDatabase(), invalid said");
			return;
		}

		// Key is the table's primary key, so "insert or replace" keeps at most one row per key,
		// and rewriting a said replaces the old row. The said is bound as a parameter; the
		// timestamp is a long, so only digits and a possible minus sign are joined into the SQL.
		String saidSql = "insert or replace into TadTable(Key, Value) values('DeviceID', ?);";
		String saidTimestampSql = "insert or replace into TadTable(Key, Value) values('DeviceIDTime', '"
				+ saidBundle.timestamp + "');";

		Logger.logDebug("Storage.writeSaidToDatabase(), said sql : " + saidSql);
		Logger.logDebug("Storage.writeSaidToDatabase(), said.timestamp sql : "
				+ saidTimestampSql);

		SQLiteDatabase db = openDatabase(
				SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
		// Both rows are written in one transaction. Any failure is only logged, and the database
		// is closed either way.
		try {
			db.beginTransaction();
			db.execSQL(saidSql, new Object[] { saidBundle.said });
			db.execSQL(saidTimestampSql);
			db.setTransactionSuccessful();
			db.endTransaction();
			Logger.logSaidBundle("[SYNC] saved SAID sd", saidBundle);
		} catch (Throwable t) {
			Logger.logException("Storage.writeSaidToDatabase()", t);
		}

		closeDatabase(db);
	}

	synchronized public static SaidBundle readSaid(Context context) {
		SaidBundle saidBundle = new SaidBundle();
		if (false == SdkUtils.isAvailableSdcard(context)) {
			Logger.logDebug("Storage.readSaidFromDatabase(), sdcard is not available.");
			return saidBundle;
		}

		SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READONLY);
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("select ").append("Key").append(" ,")
					.append("Value").append(" from ")
					.append("TadTable");

			Cursor cursor = null;
			cursor = db.rawQuery(sql.toString(), null);

			// Each row is matched by its key. An empty DeviceID value is skipped, and a
			// DeviceIDTime that does not parse leaves the bundle's timestamp as it was.
			while (cursor.moveToNext()) {
				String value = cursor.getString(1);
				if (value != null) {
					if (cursor.getString(0).equals("DeviceID")
							&& !TextUtils.isEmpty(value)) {
						saidBundle.said = value;
					} else if (cursor.getString(0).equals("DeviceIDTime")) {
						try {
							saidBundle.timestamp = Long.parseLong(value);
						} catch (Throwable t) {
							// ignore
						}
					}
				}
			}

			// A said without a stored timestamp falls back to the directory's modification time
			if (!TextUtils.isEmpty(saidBundle.said)) {
				// getDatabaseLastModified returns Long.MAX_VALUE when the directory is gone, so in
				// that case the timestamp stays unset.
				if (saidBundle.timestamp == Long.MAX_VALUE)
					saidBundle.timestamp = getDatabaseLastModified();
			}

			cursor.close();
		} catch (Exception e) {
			Logger.logException("Storage.readSaidFromDatabase()", e);
		}

		closeDatabase(db);
		return saidBundle;
	}

	/**
	 * Only two exact flag combinations are handled, and any other returns null. The file path is
	 * the directory plus "/shared3.0.db". mkdir creates just the last directory level, so external
	 * storage itself must already exist.
	 */
	private static SQLiteDatabase openDatabase(int openFlags) {
		File dir = new File(Environment.getExternalStorageDirectory(),
				"inappad");
		if (!dir.exists()) {
			if (dir.mkdir() == false) {
				Logger.logDebug("Storage.openDatabase(), dir.mkdir() error");
				return null;
			}
		}

		StringBuilder file = new StringBuilder(dir.getAbsolutePath());

		file.append("/").append("shared").append(
				"3.0").append('.').append(
				"db");

		// Write mode creates the file if needed and runs CREATE TABLE IF NOT EXISTS on every open.
		// If either step fails, the handle is closed and null is returned.
		if (openFlags == (SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY)) {
			SQLiteDatabase db = null;

			try {
				StringBuilder createDatabaseSql = new StringBuilder();
				createDatabaseSql.append("CREATE TABLE IF NOT EXISTS ").append(
						"TadTable").append(" (").append(
						"Key").append(" TEXT PRIMARY KEY  NOT NULL, ")
						.append("Value").append(" TEXT").append(" )");

				db = SQLiteDatabase.openDatabase(file.toString(), null,
						openFlags);
				db.beginTransaction();
				db.execSQL(createDatabaseSql.toString());
				db.setTransactionSuccessful();
				db.endTransaction();

				return db;
			} catch (Throwable t) {
				closeDatabase(db);
			}
		} else if (openFlags == SQLiteDatabase.OPEN_READONLY) {
			File f = new File(file.toString());
			// Read mode never creates the file, so before any write it returns null here.
			if (!f.exists()) {
				return null;
			}

			try {
				return SQLiteDatabase.openDatabase(file.toString(), null,
						openFlags);
			} catch (Throwable t) {
				// ignore
			}
		}

		return null;
	}

	private static void closeDatabase(SQLiteDatabase db) {
		if (db != null) {
			db.close();
		}
	}

	private static long getDatabaseLastModified() {
		File dir = new File(Environment.getExternalStorageDirectory(),
				"inappad");
		if (!dir.exists()) {
			return Long.MAX_VALUE;
		} else {
			return dir.lastModified();
		}
	}
}
