/*
 * Reads the call-log rows of one account from the yelo_call table and turns each row into a
 * CallLogItem. The SQLiteDatabase is handed in at construction and shared by every method.
 * readAllCalls builds a parameterised SELECT that puts the newest rows first.
 * readCallsFromDatabase runs that query and walks the cursor, and getCallLogEntry converts the row
 * under the cursor. clear empties the table.
 */
package com.belronia.android.storage.db.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import com.belronia.android.data.CallLogItem;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class TableCall39 implements BaseColumns {

	public static final String TABLE_NAME = "yelo_call";
	public static final String CREATED = "created";
	public static final String DURATION = "duration";
	public static final String ADDRESS = "address";
	public static final String CALL_TYPE = "type";
	public static final String CALL_ID = "call_id";
	public static final String CALL_SID = "sid";
	public static final String PARENT_CALL_SID = "parent_sid";
	public static final String ACCOUNT_ID = "account";
	public static final String NAME = "name";
	/**
	 * The column is named read. getCallLogEntry inverts its value when it fills the item's unread
	 * field.
	 */
	public static final String CALL_UNREAD = "read";
	public static final String CALL_INTERNAL = "internal";
	public static final String CALL_RECORDING = "recording";
	public static final String CALL_TRANSCRIPTION = "transcription";
	public static final String CALL_LOCATION_CITY = "city";
	public static final String CALL_LOCATION_COUNTRY = "country";
	public static final String CALL_LOCATION_STATE = "state";

	final SQLiteDatabase db;

	TableCall39(SQLiteDatabase db) {
		this.db = db;
	}

	@NonNull
	private CallLogItem getCallLogEntry(Cursor cursor) {
		final CallLogItem callLogItem = new CallLogItem();

		callLogItem.setDate(cursor.getLong(cursor.getColumnIndex(TableCall39.CREATED)));
		callLogItem.setDuration(cursor.getInt(cursor.getColumnIndex(TableCall39.DURATION)));
		callLogItem.setAddress(cursor.getString(cursor.getColumnIndex(TableCall39.ADDRESS)));
		callLogItem.setCallType(cursor.getInt(cursor.getColumnIndex(TableCall39.CALL_TYPE)));
		callLogItem.setTwilioCallId(cursor.getString(cursor.getColumnIndex(TableCall39.CALL_SID)));
		callLogItem.setParentCallId(cursor.getString(cursor.getColumnIndex(TableCall39.PARENT_CALL_SID)));
		callLogItem.setYeloId(cursor.getString(cursor.getColumnIndex(TableCall39.CALL_ID)));
		callLogItem.setName(cursor.getString(cursor.getColumnIndex(TableCall39.NAME)));
		// Any positive stored value gives unread 0, and 0 or a negative gives 1. For example,
		// stored 1 becomes 0 and stored 0 becomes 1.
		callLogItem.setUnread(cursor.getInt(cursor.getColumnIndex(TableCall39.CALL_UNREAD)) > 0 ? 0 : 1);
		callLogItem.setInternalType(CallLogItem.InternalType.from(cursor.getInt(cursor.getColumnIndex(TableCall39.CALL_INTERNAL))));
		callLogItem.setRecording(cursor.getString(cursor.getColumnIndex(TableCall39.CALL_RECORDING)));
		callLogItem.setCity(cursor.getString(cursor.getColumnIndex(TableCall39.CALL_LOCATION_CITY)));
		callLogItem.setCountry(cursor.getString(cursor.getColumnIndex(TableCall39.CALL_LOCATION_COUNTRY)));
		callLogItem.setState(cursor.getString(cursor.getColumnIndex(TableCall39.CALL_LOCATION_STATE)));
		callLogItem.setTranscription(cursor.getString(cursor.getColumnIndex(TableCall39.CALL_TRANSCRIPTION)));
		callLogItem.setId(cursor.getLong(cursor.getColumnIndex(TableCall39._ID)));

		return callLogItem;
	}

	/**
	 * The cursor is closed by try-with-resources. Any exception is logged and swallowed, so the
	 * caller receives whatever rows were read before the failure, possibly an empty list, and
	 * never an exception.
	 */
	private List<CallLogItem> readCallsFromDatabase(String sql, String[] selectionArgs) {
		final List<CallLogItem> callLogItems = new ArrayList<>();

		try (Cursor cursor = db.rawQuery(sql, selectionArgs)) {
			// On an empty result isAfterLast is already true, so the loop is skipped and an empty
			// list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				callLogItems.add(getCallLogEntry(cursor));
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Timber.e(e, "Error reading call from database");
		}
		return callLogItems;
	}

	/**
	 * Deletes every row of every account but keeps the table itself.
	 */
	void clear() {
		db.delete(TABLE_NAME, null, null);
	}

	/**
	 * The account id is bound to a LIKE pattern, so % and _ inside it act as wildcards. For
	 * example, "a%" would match every account starting with a.
	 */
	List<CallLogItem> readAllCalls(String accountId) {
		final ArrayList<String> selectionArgs = new ArrayList<>();
		final StringBuilder query = new StringBuilder();

		query.append("SELECT * FROM ")
				.append(TABLE_NAME)
				.append(" WHERE ")
				.append(ACCOUNT_ID)
				.append(" LIKE ? ");
		selectionArgs.add(accountId);
		// Newest calls come first because rows are ordered by created time, descending.
		query.append(" ORDER BY ").append(CREATED).append(" DESC");

		return readCallsFromDatabase(query.toString(), selectionArgs.toArray(new String[selectionArgs.size()]));
	}
}
