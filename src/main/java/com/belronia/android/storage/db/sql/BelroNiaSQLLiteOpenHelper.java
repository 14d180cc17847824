/*
 * A SQLiteOpenHelper that keeps one cached writable connection and hands every read and write to
 * one of seven table objects, each built with a back reference to this helper. The table objects
 * get that connection through getDb(), which opens it on first use. onCreate builds all seven
 * tables, onDowngrade drops and rebuilds them, and onUpgrade runs migration steps chosen by the
 * old version. The tables also use the two generic helpers here to keep their weakly held listener
 * lists, and the transaction methods split begin, success and end into separate calls that callers
 * must pair.
 */
package com.belronia.android.storage.db.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import com.belronia.android.data.BlockedCallItem;
import com.belronia.android.data.BlockedNumberItem;
import com.belronia.android.data.CallLogItem;
import com.belronia.android.data.NumberItem;
import com.belronia.android.data.ReminderItem;
import com.belronia.android.data.VoicemailItem;
import com.belronia.android.party.events.EventsUseCase;
import com.belronia.android.server.AlarmUseCase;
import com.belronia.android.storage.db.sql.listener.BelroNiaBlockSQLiteListener;
import com.belronia.android.storage.db.sql.listener.BelroNiaReminderSQLiteListener;
import com.belronia.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class BelroNiaSQLLiteOpenHelper extends SQLiteOpenHelper {
	/**
	 * Null until the first getDb() call; closeDatabase() sets it back to null so that the next
	 * getDb() opens a fresh connection.
	 */
	private SQLiteDatabase db;

	private TableBlockedCall tableBlockedCall;
	private TableBlockContact tableBlock;
	private TableCall tableCall;
	private TableDevice tableDevice;
	private TableNumber tableNumber;
	private TableReminder tableReminder;
	private TableVoicemail tableVoicemail;

	private static final String DATABASE_NAME = "call_assistant";
	private static final int DATABASE_VERSION = 43;

	final AlarmUseCase alarmUseCase;
	final Context context;
	private final EventsUseCase events;

	public BelroNiaSQLLiteOpenHelper(Context context, EventsUseCase events, AlarmUseCase alarmUseCase) {
		// This error handler replaces the framework's default handler, and on corruption it only
		// logs the database version.
		super(context, DATABASE_NAME, null, DATABASE_VERSION,
				(err) -> Timber.e("on database corruption error %s", err.getVersion()));

		this.context = context;
		this.events = events;
		this.alarmUseCase = alarmUseCase;

		// The table objects are built before any connection is opened because the framework calls
		// onCreate, onUpgrade or onDowngrade during the first getWritableDatabase(), and those
		// callbacks use these fields.
		tableBlockedCall = new TableBlockedCall(this);
		tableBlock = new TableBlockContact(this);
		tableReminder = new TableReminder(this);
		tableNumber = new TableNumber(this);
		tableDevice = new TableDevice(this);
		tableVoicemail = new TableVoicemail(this);
		tableCall = new TableCall(this);
	}

	/**
	 * Duplicates are ignored by the table, which checks containsListener before adding.
	 */
	public void addBlockSQLiteListener(BelroNiaBlockSQLiteListener belroNiaBlockSQLiteListener) {
		tableBlock.addBlockSQLiteListener(belroNiaBlockSQLiteListener);

	}

	public void addReminderSQLiteListener(BelroNiaReminderSQLiteListener belroNiaReminderSQLiteListener) {
		tableReminder.addReminderSQLiteListener(belroNiaReminderSQLiteListener);
	}

	/**
	 * Besides closing, this deletes the database file, so all stored data is lost. The next
	 * getDb() then creates a new file, which runs onCreate. Any exception is only logged.
	 */
	public synchronized void closeDatabase() {
		try {
			close();
			context.deleteDatabase(DATABASE_NAME);
			this.db = null;
		} catch (Exception e) {
			Timber.w(e, "Error closing database");
		}
	}

	<T> boolean containsListener(List<WeakReference<T>> listenerList, T messageListener) {

		// Cleared references are pruned while scanning, and the scan stops at the first live
		// match. For example, with [cleared, A, B] and A, the cleared entry is removed and true is
		// returned before B is reached.
		for (Iterator<WeakReference<T>> iterator = listenerList.iterator(); iterator.hasNext(); ) {
			WeakReference<T> listener = iterator.next();
			T ref = listener.get();
			if (ref == null) {
				iterator.remove();
			} else if (ref.equals(messageListener)) {
				return true;
			}
		}

		return false;
	}

	public void deleteAllBlockedEntries() {
		tableBlock.deleteAllEntries();
	}

	/**
	 * Removes a number from the db
	 *
	 * @return true if any number was deleted
	 */
	public boolean deleteBlockedNumber(BlockedNumberItem numberItem) {
		return tableBlock.deleteBlockedNumberFromDatabase(numberItem);
	}

	public boolean deleteCall(CallLogItem call) {
		return tableCall.deleteCallFromDatabase(call);
	}

	public boolean deleteCallsFromDatabase() {
		return tableCall.deleteCallsFromDatabase();
	}

	public boolean deleteNumbersFromDatabase() {
		return tableNumber.deleteNumbersFromDatabase();
	}

	public boolean deleteReminderFromDatabase(ReminderItem reminder) {
		// The single-argument form always passes true.
		return deleteReminderFromDatabase(reminder, true);
	}

	public boolean deleteReminderFromDatabase(ReminderItem reminder, boolean deleteAnyReminderWithSameTimeStamp) {
		return tableReminder.deleteReminderFromDatabase(reminder, deleteAnyReminderWithSameTimeStamp);
	}

	public boolean deleteVoicemail(VoicemailItem voicemail) {
		return tableVoicemail.deleteVoicemailFromDatabase(voicemail);
	}

	public boolean deleteVoicemailsFromDatabase() {
		return tableVoicemail.deleteVoicemailsFromDatabase();
	}

	public void deleteVoicemailsSince(long dateStamp) {
		this.tableVoicemail.deleteVoicemailsSince(dateStamp);
	}

	public CallLogItem getCallByNameId(String nameId) {
		return this.tableCall.getCallByNameId(nameId);
	}

	public CallLogItem getCallBySid(String sid) {
		return this.tableCall.getCallBySid(sid);
	}

	public int getCountOfCalls() {
		return this.tableCall.getCountOfCalls();
	}

	public int getCountOfVoicemails() {
		return this.tableVoicemail.getCountOfVoicemails();
	}

	SQLiteDatabase getDb() {
		// Not synchronized. The first call may run onCreate, onUpgrade or onDowngrade before
		// returning.
		if (this.db == null) {
			this.db = getWritableDatabase();
		}
		return this.db;
	}

	public Long getVoicemailByCallId(String callId) {
		return this.tableVoicemail.getVoicemailByCallId(callId);
	}

	public VoicemailItem getVoicemailByNameId(String nameId) {
		return this.tableVoicemail.getVoicemailByNameId(nameId);
	}

	public boolean hasBlocked() {
		return this.tableCall.hasBlockedCalls();
	}

	public boolean hasNormalCallWithDeviceId(long id) {
		return this.tableCall.hasNormalCallWithDeviceId(id);
	}

	/**
	 * Adds a number to the database, replacing any entry with the same number, and notifies all
	 * registered listeners
	 */
	public boolean insertBlockedNumber(BlockedNumberItem numberItem) {
		return tableBlock.insertBlockedNumberToDatabase(numberItem);
	}

	public boolean insertNumberToDatabase(NumberItem numberItem) {
		return tableNumber.insertNumberToDatabase(numberItem);
	}

	public long insertRecentUnwantedCall(String number, long date, BlockedCallItem.Type type) {
		return tableBlockedCall.insert(number, date, type);
	}

	public boolean insertReminderToDatabase(ReminderItem reminderItem) {
		// Treats only a result above zero as success, so both 0 and -1 from the table read as
		// false.
		return this.tableReminder.insertReminderToDatabase(reminderItem) > 0;
	}

	public boolean insertReminderToDatabaseAndSetupAlarm(ReminderItem reminderItem) {
		return this.tableReminder.insertReminderToDatabaseAndSetupAlarm(reminderItem);
	}

	public boolean insertVoicemailToDatabase(VoicemailItem voicemailItem) {
		return tableVoicemail.insertVoicemailToDatabase(voicemailItem);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Also called by onDowngrade after every table is dropped, so it must create all seven
		// tables.
		this.tableDevice.createTable(db);
		this.tableCall.createTable(db);
		this.tableVoicemail.createTable(db);
		this.tableNumber.createTable(db);
		this.tableReminder.createTable(db);
		this.tableBlock.createTable(db);
		this.tableBlockedCall.createTable(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The event is logged first, then all seven tables are dropped, so a downgrade discards
		// every stored row before onCreate rebuilds the current schema.
		events.logEvent("downgrade_sql",
				"old_version", oldVersion,
				"new_version", newVersion);
		this.tableBlockedCall.destroyTable(db);
		this.tableCall.destroyTable(db);
		this.tableDevice.destroyTable(db);
		this.tableNumber.destroyTable(db);
		this.tableReminder.destroyTable(db);
		this.tableVoicemail.destroyTable(db);
		this.tableBlock.destroyTable(db);
	
		onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		events.logEvent("upgrade_sql",
				"old_version", oldVersion,
				"new_version", newVersion);
		// The steps run in order, each for the versions below it. The 43 step alone runs only from
		// 41 and 42: the 41 step already migrates into the current call table, so from 40 the steps
		// for 41 and 42 run and the 43 step is skipped; from 37 the first three run. A new version
		// needs DATABASE_VERSION raised and one more block at the end.
		if (oldVersion <= 37) {
			this.tableBlockedCall.createTable(db);
		}
		// Read once and shared by both call-table steps.
		String id = Utils.getAccountId(context);

		if (oldVersion <= 40) {
			this.tableCall.onUpgrade41(db, id);
		}

		if (oldVersion <= 41) {
			this.tableBlockedCall.onUpgrade42(db);
		}

		if (oldVersion > 40 && oldVersion <= 42) {
			this.tableCall.onUpgrade43(db, id);
		}
	}

	public List<CallLogItem> queryBlockedCalls() {
		return this.tableCall.queryBlockedCalls();
	}

	public List<CallLogItem> queryCallsFromDatabase(String query) {
		return this.tableCall.queryCallsFromDatabase(query);
	}

	public CallLogItem queryEldestCall(CallLogItem.InternalType type) {
		return this.tableCall.queryEldestCall(type);
	}

	public VoicemailItem queryEldestVoicemailCall() {
		return this.tableVoicemail.queryEldestVoicemailCall();
	}

	public CallLogItem queryMostRecentCall(CallLogItem.InternalType type) {
		return this.tableCall.queryMostRecentCall(type);
	}

	public int queryNumberOf(BlockedCallItem.Type type) {
		return tableBlockedCall.count(type);
	}

	public BlockedCallItem queryUnwantedCall(long id) {
		return tableBlockedCall.queryByMatchingId(id);
	}

	public List<BlockedNumberItem> readBlockedNumbersFromDatabase() {
		return tableBlock.readBlockedNumbersFromDatabase();
	}

	public List<CallLogItem> readCallsFromDatabaseBefore(long dateStamp, int limit) {
		return tableCall.readCallsFromDatabaseBefore(dateStamp, limit);
	}

	public List<CallLogItem> readCallsFromDatabaseBetween(long firstDate, long lastDate,
		CallLogItem.InternalType type) {
		return tableCall.readCallsFromDatabaseBetween(firstDate, lastDate, type);
	}

	public List<CallLogItem> readCallsFromDatabaseSince(long dateStamp, ReadParams readParams) {
		return tableCall.readCallsFromDatabaseSince(dateStamp, readParams);
	}

	public List<CallLogItem> readDeviceCallsWithDeviceId(long id) {
		return this.tableCall.readDeviceCallsWithDeviceId(id);
	}

	public List<NumberItem> readNumbersFromDatabase() {
		return tableNumber.readNumbersFromDatabase();
	}

	public List<BlockedCallItem> readRecentUnwantedCalls() {
		// A null type means no type filter, and false keeps only rows whose matching_id is 0,
		// oldest first.
		return tableBlockedCall.query(null, false);
	}

	@NonNull
	public List<ReminderItem> readRemindersFromDatabase() {
		return tableReminder.readRemindersFromDatabase();
	}

	public List<VoicemailItem> readVoicemailsFromDatabase() {
		return tableVoicemail.readVoicemailsFromDatabase();
	}

	public List<VoicemailItem> readVoicemailsFromDatabaseAfter(long dateStamp, int limit) {
		return tableVoicemail.readVoicemailsFromDatabaseAfter(dateStamp, limit);
	}

	public List<VoicemailItem> readVoicemailsFromDatabaseBetween(long fromDate, long toDate) {
		return tableVoicemail.readVoicemailsFromDatabaseBetween(fromDate, toDate);
	}

	public void removeBlockNumberSQLiteListener(BelroNiaBlockSQLiteListener belroNiaBlockSQLiteListener) {
		tableBlock.removeBlockNumberSQLiteListener(belroNiaBlockSQLiteListener);
	}

	<T> boolean removeListener(List<WeakReference<T>> listenerList, T messageListener) {

		for (Iterator<WeakReference<T>> iterator = listenerList.iterator(); iterator.hasNext(); ) {
			WeakReference<T> listener = iterator.next();
			T ref = listener.get();
			if (ref == null) {
				iterator.remove();
			} else if (ref.equals(messageListener)) {
				iterator.remove();
				return true;
			}
		}

		return false;
	}

	public void removeReminderSQLiteListener(BelroNiaReminderSQLiteListener belroNiaReminderSQLiteListener) {
		this.tableReminder.removeReminderSQLiteListener(belroNiaReminderSQLiteListener);
	}

	/**
	 * Pair these as begin, then success, then end in a finally block. Ending without marking
	 * success rolls the transaction back, as TableBlockedCall.update relies on.
	 */
	public void transactionBegin() {
		getDb().beginTransaction();
	}

	public void transactionEnd() {
		getDb().endTransaction();
	}

	public void transactionSuccess() {
		getDb().setTransactionSuccessful();
	}

	public void updateBlockedCalls(List<BlockedCallItem> list) {
		tableBlockedCall.update(list);

	}

	/**
	 * Unlike the other wrappers, this one catches any exception from the table and reports it as
	 * false.
	 */
	public boolean updateCallToDatabase(CallLogItem call) {
		try {
			return this.tableCall.updateCallToDatabase(call);
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public boolean updateNumberToDatabase(NumberItem numberItem) {
		return tableNumber.updateNumberToDatabase(numberItem);
	}

	public boolean updateOrInsertCallToDatabase(CallLogItem call) {
		return this.tableCall.updateOrInsertCallToDatabase(call);
	}

	public boolean updateVoicemailToDatabase(VoicemailItem voicemailItem) {
		return tableVoicemail.updateVoicemailToDatabase(voicemailItem);
	}

	enum FirstLast {
		FIRST, LAST
	}
}
