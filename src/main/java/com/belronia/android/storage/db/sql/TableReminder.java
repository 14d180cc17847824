/*
 * Keeps reminders (a date, a call id and a number) in the reminder table. Weakly held listeners
 * are notified when a reminder is added, and when one is deleted if the caller asks for it. Adding
 * a reminder first deletes, through the helper, any existing reminder whose address equals the new
 * one's trimmed address. The new row is then inserted, and insertReminderToDatabaseAndSetupAlarm
 * also schedules a ReminderReceiver broadcast through the helper's alarmUseCase. The number column
 * is declared UNIQUE ON CONFLICT REPLACE, so SQLite itself keeps one row per stored number.
 */
package com.belronia.android.storage.db.sql;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import com.belronia.android.data.ReminderItem;
import com.belronia.android.storage.db.sql.listener.BelroNiaReminderSQLiteListener;
import com.belronia.android.utils.ReminderReceiver;
import com.belronia.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class TableReminder implements BaseColumns {

	public static final String TABLE_NAME = "reminder";
	public static final String REMINDER_DATE = "reminder_date";
	public static final String REMINDER_CALL = "reminder_call";
	public static final String REMINDER_NUMBER = "number";

	private final BelroNiaSQLLiteOpenHelper db;
	/**
	 * Listeners are held by weak reference, so registering does not keep them alive. Entries whose
	 * listener has been collected are pruned during each notification loop.
	 */
	private final List<WeakReference<BelroNiaReminderSQLiteListener>> reminderSQLiteListeners;

	TableReminder(BelroNiaSQLLiteOpenHelper db) {
		this.db = db;
		this.reminderSQLiteListeners = new ArrayList<>();
	}

	/**
	 * Matching is exact string equality against each stored address. If no account id is set,
	 * readRemindersFromDatabase returns an empty list, so nothing is deleted and the count is 0. A
	 * null or empty number also returns 0.
	 */
	private int deleteRemindersWithNumber(String number) {
		int count = 0;

		if (Utils.isEmpty(number)) {
			return count;
		}

		final List<ReminderItem> reminders = readRemindersFromDatabase();
		for (ReminderItem reminder : reminders) {
			if (reminder.getAddress().equals(number)) {
				db.deleteReminderFromDatabase(reminder);
				count++;
			}
		}

		return count;
	}

	private ReminderItem getReminderEntry(Cursor cursor) {
		final ReminderItem reminderItem = new ReminderItem();

		reminderItem.setDate(cursor.getLong(cursor.getColumnIndex(REMINDER_DATE)));
		reminderItem.setAddress(cursor.getString(cursor.getColumnIndex(REMINDER_NUMBER)));
		reminderItem.setCallId(cursor.getString(cursor.getColumnIndex(REMINDER_CALL)));
		reminderItem.setId(cursor.getLong(cursor.getColumnIndex(_ID)));

		return reminderItem;
	}

	/**
	 * The row id is sent as the reminder extra and, narrowed to int, as the last argument to
	 * broadcastAt. The trigger time is the reminder's date.
	 */
	private void setAlarmReminder(ReminderItem reminder, long id) {
		final Intent contentIntent = new Intent(db.context, ReminderReceiver.class);
		contentIntent.putExtra("reminder", id);

		db.alarmUseCase.broadcastAt(contentIntent, reminder.getDate(), (int) id);
	}

	void addReminderSQLiteListener(BelroNiaReminderSQLiteListener listener) {
		// Already-registered listeners are skipped, so each listener is notified at most once per
		// event.
		if (db.containsListener(reminderSQLiteListeners, listener)) {
			return;
		}

		reminderSQLiteListeners.add(new WeakReference<>(listener));
	}

	void createTable(SQLiteDatabase db) {
		final StringBuilder sql = new StringBuilder();

		sql.append("CREATE TABLE " + TABLE_NAME + " (");
		sql.append(TableReminder._ID + " INTEGER PRIMARY KEY,");
		sql.append(TableReminder.REMINDER_CALL + " TEXT,");
		sql.append(TableReminder.REMINDER_DATE + " INTEGER,");
		// A second insert with the same number replaces the earlier row inside SQLite instead of
		// failing.
		sql.append(TableReminder.REMINDER_NUMBER + " TEXT UNIQUE ON CONFLICT REPLACE");
		sql.append(" );\n");
		db.execSQL(sql.toString());

		db.execSQL("CREATE INDEX reminder_idx1 ON " + TABLE_NAME + '(' + TableReminder.REMINDER_NUMBER + ");");
		db.execSQL("CREATE INDEX reminder_idx2 ON " + TABLE_NAME + '(' + TableReminder.REMINDER_DATE + ");");
	}

	/**
	 * Deletes by row id compared as text through LIKE. Listeners are told only when a row was
	 * actually removed and notifyListeners is true. The return value is true exactly when at least
	 * one row was deleted.
	 */
	boolean deleteReminderFromDatabase(ReminderItem reminder, boolean notifyListeners) {
		boolean result = true;
		String table = TableReminder.TABLE_NAME;
		String selection = TableReminder._ID + " LIKE ?";
		String[] selectionArgs = {Long.toString(reminder.getId())};
		int deleted = db.getDb().delete(table, selection, selectionArgs);

		if (deleted > 0 && notifyListeners) {
			for (Iterator<WeakReference<BelroNiaReminderSQLiteListener>> iterator = reminderSQLiteListeners.iterator(); iterator.hasNext(); ) {
				final BelroNiaReminderSQLiteListener reminderSQLiteListener = iterator.next().get();
				if (reminderSQLiteListener != null) {
					reminderSQLiteListener.reminderDeleted(reminder);
				} else {
					iterator.remove();
				}
			}
		}

		if (deleted <= 0) {
			result = false;
		}

		return result;
	}

	void destroyTable(SQLiteDatabase db) {
		final String sql = "DROP TABLE IF EXISTS " + TableReminder.TABLE_NAME;

		db.execSQL(sql);
	}

	/**
	 * Returns the new row id on success, 0 if an exception is thrown, and -1 if insert reports
	 * failure without throwing. In both failure cases the item's id is left unchanged and no
	 * listener is called.
	 */
	long insertReminderToDatabase(ReminderItem reminder) {
		// Runs before the insert so that older reminders for the same number are removed through
		// the helper, rather than silently replaced by the UNIQUE constraint.
		deleteRemindersWithNumber(reminder.getAddressTrimmed());

		final ContentValues values = new ContentValues();
		values.put(TableReminder.REMINDER_DATE, reminder.getDate());
		values.put(TableReminder.REMINDER_CALL, reminder.getCallId());
		values.put(TableReminder.REMINDER_NUMBER, reminder.getAddress());

		long id = 0;
		try {
			id = db.getDb().insert(TableReminder.TABLE_NAME, null, values);
			if (id > 0) {
				reminder.setId(id);
				for (Iterator<WeakReference<BelroNiaReminderSQLiteListener>> iterator = reminderSQLiteListeners.iterator(); iterator.hasNext(); ) {
					final BelroNiaReminderSQLiteListener reminderSQLiteListener = iterator.next().get();
					if (reminderSQLiteListener != null) {
						reminderSQLiteListener.reminderAdded(reminder);
					} else {
						iterator.remove();
					}
				}
			}
		} catch (Exception e) {
			Timber.e(e, "Error adding call");
			return 0;
		}

		return id;
	}

	boolean insertReminderToDatabaseAndSetupAlarm(ReminderItem reminder) {
		final long id = insertReminderToDatabase(reminder);
		// Only a positive id schedules an alarm. A result of 0 or -1 schedules nothing and returns
		// false.
		if (id > 0) {
			setAlarmReminder(reminder, id);
		}

		return id > 0;
	}

	@NonNull
	List<ReminderItem> readRemindersFromDatabase() {
		List<ReminderItem> reminders = new ArrayList<>();

		if (Utils.getAccountId(db.context) == null) {
			//nothing to do if account is not initialised;
			return reminders;
		}

		StringBuilder builder = new StringBuilder();
		builder.append("SELECT * FROM ");
		builder.append(TABLE_NAME);
		builder.append(" ORDER BY ");
		builder.append(REMINDER_DATE);
		builder.append(" DESC");

		try (Cursor cursor = db.getDb().rawQuery(builder.toString(), null)) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				reminders.add(getReminderEntry(cursor));
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Timber.e(e, "Error reading reminders from database");
		}

		return reminders;
	}

	void removeReminderSQLiteListener(BelroNiaReminderSQLiteListener listener) {
		// A null listener is ignored. Otherwise removal is handed to the helper's removeListener
		// for the weak-reference list.
		if (listener == null) {
			return;
		}

		db.removeListener(reminderSQLiteListeners, listener);
	}

}
