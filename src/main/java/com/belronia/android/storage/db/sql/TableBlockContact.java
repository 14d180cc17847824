/*
 * Stores blocked phone numbers in a table whose number column is unique and replaces on conflict.
 * An insert first deletes existing rows with the same number, then inserts the number, then calls
 * numberAdded on each live listener. A delete calls numberDeleted only when rows were actually
 * removed. Listeners are held weakly and cleared ones are pruned whenever a notification loop
 * runs. All SQL goes through the helper's shared connection.
 */
package com.belronia.android.storage.db.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.belronia.android.data.BlockedNumberItem;
import com.belronia.android.storage.db.sql.listener.BelroNiaBlockSQLiteListener;
import com.belronia.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class TableBlockContact implements BaseColumns {
	private final BelroNiaSQLLiteOpenHelper db;
	/**
	 * Held weakly, so registering does not keep a listener alive; a listener that is collected is
	 * dropped at the next notification.
	 */
	private final List<WeakReference<BelroNiaBlockSQLiteListener>> blockNumberSQLiteListeners;

	TableBlockContact(BelroNiaSQLLiteOpenHelper db) {
		this.db = db;
		this.blockNumberSQLiteListeners = new ArrayList<>();
	}

	/**
	 * Deletes blocks which would have duplicate number
	 */
	private void deleteBlockNumberWithNumber(String number) {
		if (Utils.isEmpty(number)) {
			return;
		}

		// Deletes through deleteBlockedNumberFromDatabase, so listeners get numberDeleted for each
		// match before the insert's numberAdded. When the account id is null, the read returns an
		// empty list and nothing is pre-deleted; the UNIQUE ON CONFLICT REPLACE constraint then
		// replaces the row on insert.
		List<BlockedNumberItem> list = readBlockedNumbersFromDatabase();

		for (BlockedNumberItem BlockedNumberItem : list) {
			if (BlockedNumberItem.getNumber().equals(number)) {
				deleteBlockedNumberFromDatabase(BlockedNumberItem);
			}
		}
	}

	private BlockedNumberItem getBlockedNumbersEntry(Cursor cursor) {

		int indexNumber = cursor.getColumnIndex(_NUMBER);

		String number = cursor.getString(indexNumber);

		BlockedNumberItem BlockedNumberItem = new BlockedNumberItem(number);

		return BlockedNumberItem;
	}

	public void addBlockSQLiteListener(BelroNiaBlockSQLiteListener belroNiaBlockSQLiteListener) {
		if (!db.containsListener(this.blockNumberSQLiteListeners, belroNiaBlockSQLiteListener)) {
			this.blockNumberSQLiteListeners.add(new WeakReference<>(belroNiaBlockSQLiteListener));
		}

	}

	void createTable(SQLiteDatabase db) {
		// ON CONFLICT REPLACE makes inserting an existing number delete the old row and add a new
		// one with a new _id, rather than fail.
		db.execSQL("CREATE TABLE blocked_numbers (_id INTEGER PRIMARY KEY" +
				",number TEXT UNIQUE ON CONFLICT REPLACE );");
		db.execSQL("CREATE INDEX block_idx1 ON blocked_numbers(number);");
	}

	protected static final String DATABASE_TABLE_NAME = "blocked_numbers";
	private static final String _NUMBER = "number";

	void deleteAllEntries() {
		// Removes every row without notifying any listener.
		db.getDb().delete(DATABASE_TABLE_NAME, null, null);
	}

	boolean deleteBlockedNumberFromDatabase(BlockedNumberItem blockedNumber) {
		boolean needUpdate = false;

		// The stored number is used as a LIKE pattern, so matching ignores ASCII case and any % or
		// _ in the number acts as a wildcard.
		String where = _NUMBER + " LIKE ?";
		String[] args = {blockedNumber.getNumber()};

		int numberOfRemovedNumbers = db.getDb().delete(DATABASE_TABLE_NAME, where, args);

		if (numberOfRemovedNumbers > 0) {

			Iterator<WeakReference<BelroNiaBlockSQLiteListener>> iter =
					this.blockNumberSQLiteListeners.iterator();
			while (iter.hasNext()) {
				WeakReference<BelroNiaBlockSQLiteListener> l = iter.next();
				BelroNiaBlockSQLiteListener listener = l.get();
				if (listener != null) {
					listener.numberDeleted(blockedNumber);
				} else {
					iter.remove();
				}
			}

			needUpdate = true;
		}

		// Same as numberOfRemovedNumbers > 0: true only when at least one row was removed.
		return numberOfRemovedNumbers > 0 ? true : needUpdate;
	}

	void destroyTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME);
	}

	/**
	 * Adds a number to the numbers database table, replacing any entry with the same number, and
	 * notifies all registered listeners
	 *
	 * @param blockedNumber The BlockedNumberItem you want to insert into the DB
	 */
	boolean insertBlockedNumberToDatabase(BlockedNumberItem blockedNumber) {
		// first delete all numbers with this number
		deleteBlockNumberWithNumber(blockedNumber.getNumber());
		// Stays 0 if insert throws. Listeners are told only of an insert that returned a row id.
		long insertId = 0;
		ContentValues values = new ContentValues();
		values.put(_NUMBER, blockedNumber.getNumber());

		try {
			insertId = db.getDb().insert(DATABASE_TABLE_NAME, null, values);
			// SQLiteDatabase.insert returns -1 on failure without throwing.
			if (insertId == -1) {
				return false;
			}

			Iterator<WeakReference<BelroNiaBlockSQLiteListener>> iter =
					this.blockNumberSQLiteListeners.iterator();
			while (iter.hasNext()) {
				WeakReference<BelroNiaBlockSQLiteListener> l = iter.next();
				BelroNiaBlockSQLiteListener listener = l.get();
				if (listener != null) {
					listener.numberAdded(blockedNumber);
				} else {
					iter.remove();
				}
			}

		} catch (Exception e) {
			Timber.e(e, "Error adding blocked number ");
			return false;
		}

		// Row ids start at 1, so any successful insert returns true here.
		return insertId > 0;
	}

	List<BlockedNumberItem> readBlockedNumbersFromDatabase() {
		List<BlockedNumberItem> list = new ArrayList<>();

		// With no account id the table is not read at all and an empty list is returned.
		String id = Utils.getAccountId(db.context);

		if (id == null) {
			return list;
		}

		// Ordered by number, descending. The cursor is closed by try-with-resources, and on error
		// the rows read so far are returned.
		try (Cursor cursor = db.getDb().rawQuery("SELECT * FROM " + DATABASE_TABLE_NAME +
				" ORDER BY " + _NUMBER + " DESC", null)) {
			// On an empty result, moveToFirst leaves isAfterLast true, so the loop does not run.
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				BlockedNumberItem BlockedNumberItem = getBlockedNumbersEntry(cursor);
				list.add(BlockedNumberItem);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Timber.e(e, "Error reading reminders from database");
		}

		return list;
	}

	/**
	 * Removes a SQL table listener for blocked numbers.
	 *
	 * @param belroNiaBlockSQLiteListener the listener to remove
	 */
	void removeBlockNumberSQLiteListener(BelroNiaBlockSQLiteListener belroNiaBlockSQLiteListener) {
		// A null listener is ignored rather than passed to removeListener.
		if (belroNiaBlockSQLiteListener == null) {
			return;
		}
		db.removeListener(this.blockNumberSQLiteListeners, belroNiaBlockSQLiteListener);
	}
}
