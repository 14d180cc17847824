/*
 * Stores NumberItem records in the assistant_number table through the shared open helper, which
 * also supplies the context and the database handle. The class creates and drops the table,
 * inserts rows, updates rows by number id, reads all rows, and deletes all rows. Reads return
 * nothing while Utils reports no account id, and read rows are not filtered by account. An update
 * writes the current account id into the row, while an insert leaves the account column unset.
 * Boolean fields are stored as integers 1 and 0.
 */
package com.belronia.android.storage.db.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.belronia.android.data.NumberItem;
import com.belronia.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

class TableNumber implements BaseColumns {

	public static final String TABLE_NAME = "assistant_number";

	public static final String NUMBER_ID = "number_id";
	public static final String TWILIO_ACCOUNT = "twilio_account";
	public static final String GREETING = "greeting";
	public static final String TITLE = "title";
	public static final String LANGUAGE = "language";

	public static final String CREATED = "created";
	public static final String ACCOUNT_ID = "account";
	public static final String NUMBER = "number";
	public static final String CALLER_ID = "caller_id";
	public static final String VOIP = "voip";
	public static final String RENEW = "renew";
	public static final String CREDIT_UPDATE = "credit_update";
	public static final String IS_DEFAULT = "is_default";
	/**
	 * The helper provides both the database handle, through getDb and getWritableDatabase, and the
	 * context used to look up the account id.
	 */
	private final BelroNiaSQLLiteOpenHelper db;

	TableNumber(BelroNiaSQLLiteOpenHelper db) {
		this.db = db;
	}

	/**
	 * Integer flag columns become true only when greater than 0, so the 1 and 0 written by insert
	 * and update come back as true and false.
	 */
	private NumberItem getNumberItem(Cursor cursor) {
		final NumberItem numberItem = new NumberItem();
		numberItem.setNumber(cursor.getString(cursor.getColumnIndex(TableNumber.NUMBER)));
		numberItem.setCreated(cursor.getLong(cursor.getColumnIndex(TableNumber.CREATED)));
		numberItem.setNumberId(cursor.getString(cursor.getColumnIndex(TableNumber.NUMBER_ID)));
		numberItem.setDefaultNumber(cursor.getInt(cursor.getColumnIndex(TableNumber.IS_DEFAULT)) > 0);
		numberItem.setCallerId(cursor.getInt(cursor.getColumnIndex(TableNumber.CALLER_ID)) > 0);
		numberItem.setVoip(cursor.getInt(cursor.getColumnIndex(TableNumber.VOIP)) > 0);
		numberItem.setRenew(cursor.getInt(cursor.getColumnIndex(TableNumber.RENEW)) > 0);
		numberItem.setCreditUpdate(cursor.getLong(cursor.getColumnIndex(TableNumber.CREDIT_UPDATE)));
		numberItem.setGreeting(cursor.getString(cursor.getColumnIndex(TableNumber.GREETING)));
		numberItem.setTitle(cursor.getString(cursor.getColumnIndex(TableNumber.TITLE)));
		numberItem.setLanguage(cursor.getString(cursor.getColumnIndex(TableNumber.LANGUAGE)));
		numberItem.setId(cursor.getLong(cursor.getColumnIndex(TableNumber._ID)));
		return numberItem;
	}

	/**
	 * Builds and runs the table definition, then two indexes. The number_idx1 index covers lookups
	 * by number and then account, and number_idx2 covers lookups by number id.
	 */
	void createTable(SQLiteDatabase db) {
		final StringBuilder sql = new StringBuilder();

		sql.append("CREATE TABLE " + TABLE_NAME + " (");
		sql.append(_ID + " INTEGER PRIMARY KEY,");
		sql.append(NUMBER_ID + " TEXT,");
		sql.append(GREETING + " TEXT,");
		sql.append(ACCOUNT_ID + " TEXT,");
		sql.append(LANGUAGE + " TEXT,");
		sql.append(TWILIO_ACCOUNT + " TEXT,");
		sql.append(NUMBER + " TEXT,");
		sql.append(TITLE + " TEXT,");
		sql.append(CREATED + " INTEGER,");
		sql.append(CALLER_ID + " INTEGER,");
		sql.append(VOIP + " INTEGER,");
		sql.append(RENEW + " INTEGER,");
		sql.append(CREDIT_UPDATE + " INTEGER,");
		sql.append(IS_DEFAULT + " INTEGER");
		sql.append(" );\n");
		db.execSQL(sql.toString());

		db.execSQL("CREATE INDEX number_idx1 ON " + TABLE_NAME + '(' + NUMBER + ',' + ACCOUNT_ID + ");");
		db.execSQL("CREATE INDEX number_idx2 ON " + TABLE_NAME + '(' + NUMBER_ID + ");");
	}

	/**
	 * Deletes every row. It returns true only if at least one row was removed, so an already empty
	 * table gives false.
	 */
	boolean deleteNumbersFromDatabase() {
		int deleted = db.getWritableDatabase().delete(TABLE_NAME, null, null);
		return deleted > 0;
	}

	void destroyTable(SQLiteDatabase db) {
		final String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;

		db.execSQL(sql);
	}

	/**
	 * Sets the generated row id on the item only when the insert succeeds. SQLiteDatabase.insert
	 * returns -1 on failure, so a failed insert leaves the item's id untouched and returns false.
	 */
	boolean insertNumberToDatabase(NumberItem numberItem) {
		final ContentValues values = new ContentValues();
		values.put(TableNumber.NUMBER, numberItem.getNumber());
		values.put(TableNumber.CREATED, numberItem.getCreated());
		values.put(TableNumber.NUMBER_ID, numberItem.getNumberId());
		values.put(TableNumber.IS_DEFAULT, numberItem.isDefaultNumber() ? 1 : 0);
		values.put(TableNumber.CALLER_ID, numberItem.isCallerId() ? 1 : 0);
		values.put(TableNumber.VOIP, numberItem.isVoip() ? 1 : 0);
		values.put(TableNumber.RENEW, numberItem.isRenew() ? 1 : 0);
		// When the credit update is null, the key is left out and the new row's column stays NULL.
		if (numberItem.getCreditUpdate() != null) {
			values.put(TableNumber.CREDIT_UPDATE, numberItem.getCreditUpdate());
		}
		values.put(TableNumber.GREETING, numberItem.getGreeting());
		values.put(TableNumber.LANGUAGE, numberItem.getLanguage());
		values.put(TableNumber.TITLE, numberItem.getTitle());

		SQLiteDatabase liteDatabase = db.getDb();
		final long id = liteDatabase.insert(TableNumber.TABLE_NAME, null, values);

		if (id > 0) {
			numberItem.setId(id);
		}

		return id > 0;
	}

	/**
	 * Returns every stored number, newest created first, whatever account it belongs to. If
	 * reading throws, the error is logged and the rows collected so far are returned.
	 */
	List<NumberItem> readNumbersFromDatabase() {
		final List<NumberItem> numberItems = new ArrayList<>();

		// Returns an empty list before any query runs if no account id is available.
		if (Utils.getAccountId(db.context) == null) {
			//nothing to do if account is not initialised;
			return numberItems;
		}

		String[] projection = {
				TableNumber._ID,
				TableNumber.NUMBER_ID,
				TableNumber.CREATED,
				TableNumber.NUMBER,
				TableNumber.TITLE,
				TableNumber.LANGUAGE,
				TableNumber.TWILIO_ACCOUNT,
				TableNumber.IS_DEFAULT,
				TableNumber.CALLER_ID,
				TableNumber.VOIP,
				TableNumber.RENEW,
				TableNumber.CREDIT_UPDATE,
				TableNumber.GREETING,
		};

		String sortOrder = TableNumber.CREATED + " DESC";

		try (Cursor cursor = db.getDb().query(
				TableNumber.TABLE_NAME,
				projection,
				null, null, null,
				null,
				sortOrder
		)) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				numberItems.add(getNumberItem(cursor));
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Timber.e(e, "Error reading devices from database");
		}

		return numberItems;
	}


	/**
	 * Overwrites every row whose number id matches under LIKE, so wildcards in the id can match
	 * several rows. It also stamps the current account id on them. If no row matches, nothing is
	 * inserted and the method returns false.
	 */
	boolean updateNumberToDatabase(NumberItem numberItem) {
		final ContentValues values = new ContentValues();
		values.put(TableNumber.NUMBER, numberItem.getNumber());
		values.put(TableNumber.CREATED, numberItem.getCreated());
		values.put(TableNumber.GREETING, numberItem.getGreeting());
		values.put(TableNumber.TITLE, numberItem.getTitle());
		values.put(TableNumber.LANGUAGE, numberItem.getLanguage());

		values.put(TableNumber.IS_DEFAULT, numberItem.isDefaultNumber() ? 1 : 0);
		values.put(TableNumber.CALLER_ID, numberItem.isCallerId() ? 1 : 0);
		values.put(TableNumber.VOIP, numberItem.isVoip() ? 1 : 0);
		values.put(TableNumber.ACCOUNT_ID, Utils.getAccountId(db.context));
		values.put(TableNumber.RENEW, numberItem.isRenew() ? 1 : 0);

		// Leaving the key out when the credit update is null keeps the value already stored
		// instead of overwriting it with NULL.
		if (numberItem.getCreditUpdate() != null) {
			values.put(TableNumber.CREDIT_UPDATE, numberItem.getCreditUpdate());
		}

		String selection = TableNumber.NUMBER_ID + " LIKE ?";
		String[] selectionArgs = {numberItem.getNumberId()};

		SQLiteDatabase liteDatabase = db.getDb();
		final int update = liteDatabase.update(TableNumber.TABLE_NAME, values, selection, selectionArgs);

		return update > 0;
	}

}
