/*
 * Names the columns of the yelo_device table, creates it together with two indexes, and drops it,
 * always working on a database the caller passes in.
 */
package com.belronia.android.storage.db.sql;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

class TableDevice implements BaseColumns {

	public static final String TABLE_NAME = "yelo_device";

	public static final String DEVICE_ID = "device_id";
	public static final String ACCOUNT_ID = "account";
	public static final String TYPE = "type";
	public static final String BLOCKED = "blocked";
	public static final String HOST = "host";
	public static final String LAST_ACTIVITY = "last_activity";
	public static final String NAME = "name";
	public static final String IP = "ip";
	public static final String MODEL = "model";
	public static final String BRAND = "brand";

	TableDevice(BelroNiaSQLLiteOpenHelper db) {
	}

	/**
	 * Runs three statements in order: the table first, then the two indexes that depend on it.
	 * CREATE TABLE has no IF NOT EXISTS, so execSQL throws an SQLException if the table already
	 * exists.
	 */
	void createTable(SQLiteDatabase sqLiteDatabase) {
		final StringBuilder sql = new StringBuilder();

		sql.append("CREATE TABLE " + TABLE_NAME + " (");
		sql.append(_ID + " INTEGER PRIMARY KEY,");
		sql.append(DEVICE_ID + " TEXT,");
		sql.append(ACCOUNT_ID + " TEXT,");
		sql.append(TYPE + " INTEGER,");
		sql.append(BLOCKED + " INTEGER,");
		sql.append(HOST + " INTEGER,");
		sql.append(LAST_ACTIVITY + " INTEGER,");
		sql.append(NAME + " TEXT,");
		sql.append(IP + " TEXT,");
		sql.append(MODEL + " TEXT,");
		sql.append(BRAND + " TEXT");
		sql.append(" );\n");
		sqLiteDatabase.execSQL(sql.toString());
		// Empties the builder so it can be reused for the second index. Without this, the CREATE
		// TABLE text would be sent again together with the index statement.
		sql.setLength(0);

		sqLiteDatabase.execSQL("CREATE INDEX device_idx1 ON " + TABLE_NAME + '(' + DEVICE_ID + ");\n");
		// This composite index covers lookups by last activity, and then by account within the
		// same activity value.
		sql.append("CREATE INDEX device_idx2 ON " + TABLE_NAME + '(' + LAST_ACTIVITY + ',' + ACCOUNT_ID + ");\n");

		sqLiteDatabase.execSQL(sql.toString());
	}

	/**
	 * IF EXISTS turns the drop into a no-op when the table is missing, so it can run before
	 * createTable during a rebuild.
	 */
	void destroyTable(SQLiteDatabase sqLiteDatabase) {
		final String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;

		sqLiteDatabase.execSQL(sql);
	}
}
