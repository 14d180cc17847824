/*
 * Records unwanted call events in a table of number, date, type and matching_id, where matching_id
 * defaults to 0 and is set later in batches. The type is stored as the enum's ordinal(), so the
 * constant order of BlockedCallItem.Type is part of the stored format. Filtered reads build SQL
 * text and pass it to a private query that turns each row into a BlockedCallItem. All access uses
 * the helper's shared connection, except for createTable and the upgrade step.
 */
package com.belronia.android.storage.db.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import androidx.annotation.Nullable;

import com.belronia.android.data.BlockedCallItem;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

class TableBlockedCall implements BaseColumns {

	private final BelroNiaSQLLiteOpenHelper db;
	private static final String TABLE_NAME = "recent_call_occasions";

	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_NUMBER = "number";
	private static final String COLUMN_DATE = "event_date";
	private static final String COLUMN_TYPE = "event_type";
	private static final String COLUMN_MATCHING_ID = "matching_id";

	TableBlockedCall(BelroNiaSQLLiteOpenHelper db) {
		this.db = db;
	}

	/**
	 * Counts by loading every matching row and calling getCount(). It returns 0 on any error, and
	 * the cursor is closed in finally.
	 */
	int count(BlockedCallItem.Type type) {
		Cursor c = null;
		try {
			c = db.getDb().query(TABLE_NAME, null,
					COLUMN_TYPE + "=?",
					new String[]{Integer.toString(type.ordinal())},
					null, null, null);

			return c.getCount();
		} catch (Exception e) {
			Timber.e(e, "Error reading recent blocked calls from database");
			return 0;
		} finally {
			if (c != null) c.close();
		}
	}

	void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COLUMN_ID + " INTEGER PRIMARY KEY " +
				"," + COLUMN_NUMBER + " TEXT" +
				"," + COLUMN_DATE + " INTEGER" +
				"," + COLUMN_TYPE + " INTEGER" +
				"," + COLUMN_MATCHING_ID + " INTEGER default 0)"
		);
	}

	void destroyTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

	/**
	 * matching_id is not set here, so new rows get the default 0. The method returns the new row
	 * id, -1 if insert fails without throwing, or 0 if it throws.
	 */
	long insert(String number, long date, BlockedCallItem.Type type) {
		long insertId = 0;
		ContentValues values = new ContentValues();
		values.put(COLUMN_NUMBER, number);
		values.put(COLUMN_DATE, date);
		values.put(COLUMN_TYPE, type.ordinal());

		try {
			insertId = db.getDb().insert(TABLE_NAME, null, values);

		} catch (Exception e) {
			Timber.e(e, "Error adding blocked number ");
			return 0;
		}

		return insertId;
	}


	/**
	 * Uses the database passed in rather than getDb(), because the helper is still opening it. The
	 * catch also covers a table that already has the column, such as one made by the 37 step using
	 * the current createTable.
	 */
	void onUpgrade42(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_MATCHING_ID + " INTEGER default 0");
		} catch (Exception e) {
			Timber.e(e);
		}
	}

	List<BlockedCallItem> query(@Nullable BlockedCallItem.Type type,
			@Nullable Boolean matching) {
		List<String> args = new ArrayList<>();

		StringBuilder builder = new StringBuilder();

		builder.append("SELECT * FROM ")
				.append(TABLE_NAME);

		// WHERE is added only when a filter is set. For example, a type with matching true gives
		// "WHERE event_type = ?  AND matching_id!=0 ORDER BY event_date ASC" with the type's
		// ordinal as the one argument.
		if ((type != null) || (matching != null)) {
			builder.append(" WHERE ");
		}

		if (type != null) {
			builder.append(COLUMN_TYPE)
					.append(" = ? ");
			args.add(Integer.toString(type.ordinal()));
		}

		if (matching != null) {
			if (type != null) {
				builder.append(" AND ");
			}

			builder.append(COLUMN_MATCHING_ID);

			if (matching) {
				builder.append("!=0");
			} else {
				builder.append("=0");
			}

		}

		builder.append(" ORDER BY ")
				.append(COLUMN_DATE)
				.append(" ASC");

		String query = builder.toString();

		return query(query, args.toArray(new String[0]));
	}

	/**
	 * Has no ORDER BY, so with several rows sharing the id, which row is returned is not fixed.
	 * Returns null when no row matches or the read fails, since the private query then returns an
	 * empty list.
	 */
	BlockedCallItem queryByMatchingId(long id) {
		String query = "SELECT * FROM " +
				TABLE_NAME +
				" WHERE " +
				COLUMN_MATCHING_ID +
				"=?";
		String[] args = new String[]{Long.toString(id)};


		List<BlockedCallItem> list = query(query, args);

		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Each item is matched by _id and only its matching_id is written. All updates share one
	 * transaction, so an exception on any item logs the error and ends the transaction unmarked,
	 * rolling back every update in the batch.
	 */
	void update(List<BlockedCallItem> list) {
		db.transactionBegin();
		try {
			for (BlockedCallItem item : list) {
				String[] args = new String[]{Long.toString(item.getId())};

				ContentValues values = new ContentValues();

				values.put(COLUMN_MATCHING_ID, item.getMatchingId());

				db.getDb().update(TABLE_NAME, values, COLUMN_ID + "=?", args);
			}

			db.transactionSuccess();
		} catch (Exception e) {
			Timber.e(e);
		} finally {
			db.transactionEnd();
		}


	}

	private List<BlockedCallItem> query(String query, String[] args) {
		List<BlockedCallItem> list = new ArrayList<>();

		Cursor cursor = null;

		try {
			cursor = db.getDb().rawQuery(query, args);

			// Column indexes are looked up once. moveToNext() starts from before the first row, so
			// every row is read, and on error the rows read so far are returned.
			int idCol = cursor.getColumnIndex(COLUMN_ID);
			int numberCol = cursor.getColumnIndex(COLUMN_NUMBER);
			int dateCol = cursor.getColumnIndex(COLUMN_DATE);
			int typeCol = cursor.getColumnIndex(COLUMN_TYPE);
			int matchingId = cursor.getColumnIndex(COLUMN_MATCHING_ID);


			while (cursor.moveToNext()) {
				int typeInt = cursor.getInt(typeCol);
				BlockedCallItem item =
						new BlockedCallItem(cursor.getLong(idCol),
								cursor.getString(numberCol),
								cursor.getLong(dateCol),
								BlockedCallItem.Type.from(cursor.getInt(typeCol)),
								cursor.getLong(matchingId));

				list.add(item);
			}

		} catch (Exception e) {
			Timber.e(e, "Error reading recent blocked calls from database");
		} finally {
			if (cursor != null) cursor.close();
		}
		return list;
	}
}
