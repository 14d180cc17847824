/*
 * Stores call log entries in the SQLite table ca_calls2 and turns rows back into CallLogItem
 * objects, keeping each row tied to an account id. All writes go through one static helper that
 * fills ContentValues and then updates a matching row, inserts a new one, or tries both in that
 * order. Reads build SQL with bound arguments, run it through the helper's database, and convert
 * each row with getCallLogEntry. Most queries filter on the account id from Utils.getAccountId,
 * and several return an empty list, null or false when there is no account. The table must be
 * created before any read or write, and the upgrade methods copy rows out of an older table before
 * creating this one.
 */
package com.belronia.android.storage.db.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.provider.CallLog;

import androidx.annotation.NonNull;

import com.belronia.android.data.CallLogItem;
import com.belronia.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

class TableCall implements BaseColumns {
    /**
     * Open helper shared by all instance methods, which use it for the live database and for the
     * context that yields the current account id.
     */
    private final BelroNiaSQLLiteOpenHelper db;

    TableCall(BelroNiaSQLLiteOpenHelper db) {
        this.db = db;
    }

    /**
     * The parameter named db hides the field, so the drop runs on the database passed in, which
     * may be one still being upgraded.
     */
    void destroyTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS ca_calls2");
    }

    void createTable(SQLiteDatabase db) {
        // Booleans are stored as integers and enums as their ordinals, so reordering those enum
        // constants would change the meaning of rows already stored.
        db.execSQL("CREATE TABLE ca_calls2 (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "call_id TEXT," +       // internal call Id
                "account TEXT," +       // internal account Id
                "type INTEGER," +
                "created INTEGER," +
                "name TEXT," +
                "internal INTEGER," +
                "read INTEGER," +
                "duration INTEGER," +
                "address TEXT," +
                "recording TEXT," +
                "parent_sid TEXT," +    // twilio call parent id
                "device_id INTEGER default 0," +
                "city TEXT," +
                "country TEXT," +
                "state TEXT," +
                "transcription TEXT," +
                "server_id TEXT," +     // server(twilio) call sid
                "video BIT default 0," +
                "server_action_type INTEGER default 0" +
                ");"
        );
        // These indexes back the lookups below: call_id by itself, created with account for
        // time-ordered reads, and address with account (optionally with name) for searches.
        db.execSQL("CREATE INDEX call_idx1 ON ca_calls2(call_id);");
        db.execSQL("CREATE INDEX call_idx2 ON ca_calls2(created,account);");
        db.execSQL("CREATE INDEX call_idx3 ON ca_calls2(address,account);");
        db.execSQL("CREATE INDEX call_idx4 ON ca_calls2(address,name,account);");
    }

    /**
     * Update only: if no row matches, nothing is inserted and false is returned.
     */
    boolean updateCallToDatabase(CallLogItem call) {
        return updateOrInsertCallToDatabase(db.getDb(), Utils.getAccountId(db.context), call, InsertFlag.JUST_UPDATE);
    }


    /**
     * Chooses which steps of the write helper run: the update step, the insert step, or both with
     * update first.
     */
    private enum InsertFlag {
        UPDATE_OR_INSERT, JUST_UPDATE, JUST_INSERT
    }

    /**
     * Tries an update first and inserts only when no existing row was changed, so saving the same
     * call twice does not add a duplicate row once it can be matched.
     */
    boolean updateOrInsertCallToDatabase(CallLogItem call) {
        return updateOrInsertCallToDatabase(db.getDb(), Utils.getAccountId(db.context), call, InsertFlag.UPDATE_OR_INSERT);
    }

    /**
     * Static so the upgrade methods can write into the database they were given instead of the
     * helper's live one; the caller supplies the account id that every written row receives.
     */
    private static boolean updateOrInsertCallToDatabase(SQLiteDatabase db, String accountId, CallLogItem call, InsertFlag insertFlag) {

        ContentValues values = new ContentValues();
        values.put("name", call.getName());
        values.put("call_id", call.getBelroNiaId());
        values.put("type", call.getCallType());
        values.put("server_action_type", call.getServerActionType().ordinal());
        values.put("device_id", call.getDeviceId());
        values.put("created", call.getDate());
        values.put("address", call.getAddress());
        values.put("internal", call.getInternalType().ordinal());
        values.put("server_id", call.getTwilioCallId());
        values.put("parent_sid", call.getParentCallId());
        values.put("account", accountId);
        values.put("duration", call.getDuration());
        values.put("city", call.getCity());
        values.put("country", call.getCountry());
        values.put("state", call.getState());
        values.put("transcription", call.getTranscription());
        // The column holds the inverse of the unread count, so any unread count above zero is
        // stored as read = 0; for example, unread 3 is stored as 0 and reads back as unread 1.
        values.put("read", call.getUnread() > 0 ? 0 : 1);
        values.put("recording", call.getRecording());
        values.put("video", call.isVideo() ? 1 : 0);

        // A matching row is found by the first key present, in this order: the row id, then
        // call_id, then the created time.
        if (insertFlag == InsertFlag.JUST_UPDATE || insertFlag == InsertFlag.UPDATE_OR_INSERT) {
            String where;
            String[] whereArgs;
            // A nonzero id is set on the item after a successful insert, so saving the same item
            // again updates that exact row.
            if (call.getId() != 0) {
                where = _ID + "=?";
                whereArgs = new String[]{Long.toString(call.getId())};
            } else if (!Utils.isEmpty(call.getBelroNiaId())) {
                where = "call_id LIKE ?";
                whereArgs = new String[]{call.getBelroNiaId()};
            } else if (call.getDate() != 0) {
                where = "created=?";
                whereArgs = new String[]{Long.toString(call.getDate())};
            } else {
                // With no key to match, false is returned even under UPDATE_OR_INSERT, so such an
                // item is never inserted.
                Timber.e("Unexpected item without BelroNiaId nor Date: " + call.toString());
                return false;
            }
            // A count of zero falls through to the insert step under UPDATE_OR_INSERT; under
            // JUST_UPDATE it ends at the final return false.
            if (db.update("ca_calls2", values, where, whereArgs) > 0) {
                return true;
            }
        }
        if (insertFlag == InsertFlag.JUST_INSERT || insertFlag == InsertFlag.UPDATE_OR_INSERT) {
            // SQLiteDatabase.insert returns -1 on failure, which makes the result false and leaves
            // the item's id unchanged.
            long nId = db.insert("ca_calls2", null, values);
            if (nId > 0) {
                call.setId(nId);
            }
            return nId > 0;
        }
        return false;
    }

    /**
     * Runs a prepared query and maps every row in order. On an empty cursor moveToFirst fails and
     * isAfterLast is true, so the loop is skipped and an empty list comes back. If an exception
     * occurs it is logged, and the rows mapped up to that point are returned.
     */
    private List<CallLogItem> readCallsFromDatabase(String query, String[] args) {
        List<CallLogItem> tempUnread = new ArrayList<>();
        try (Cursor cursor = db.getDb().rawQuery(query, args)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tempUnread.add(getCallLogEntry(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Timber.e(e, "Error reading call from database");
        }
        return tempUnread;
    }

    /**
     * Deletes by call_id when one is set, otherwise by created time. Neither branch filters on
     * account, and a null id is the only case that falls back to the time; an empty id still takes
     * the call_id branch.
     */
    boolean deleteCallFromDatabase(CallLogItem call) {
        boolean rc = false;
        String where;
        String[] whereArgs;
        if (call.getBelroNiaId() == null) {
            where = "created= ? ";
            whereArgs = new String[]{Long.toString(call.getDate())};
        } else {
            where = "call_id LIKE ? ";
            whereArgs = new String[]{call.getBelroNiaId()};

        }
        int res = db.getDb().delete(
                "ca_calls2", where, whereArgs);
        if (res > 0) {
            rc = true;
        }
        return rc;
    }

    /**
     * Removes every row for every account and returns false when the table was already empty.
     */
    boolean deleteCallsFromDatabase() {
        int res = db.getWritableDatabase().delete(
                "ca_calls2", null, null);
        return res > 0;
    }


    /**
     * Lists calls recorded for one device under the current account, newest first, matching only
     * rows whose internal column holds the DEVICE ordinal.
     */
    List<CallLogItem> readDeviceCallsWithDeviceId(long deviceId) {
        StringBuilder whereQuery = new StringBuilder();
        whereQuery.append("SELECT * FROM ")
                .append("ca_calls2")
                .append(" WHERE ")
                .append("account")
                .append(" LIKE ? ");
        whereQuery.append(" AND ");
        whereQuery.append("internal")
                .append(" = ? ");
        whereQuery.append(" AND ");
        whereQuery.append("device_id")
                .append(" = ? ");
        whereQuery.append(" ORDER BY ").append("created").append(" DESC");
        return readCallsFromDatabase(whereQuery.toString(),
                new String[]{Utils.getAccountId(db.context),
                        Integer.toString(CallLogItem.InternalType.DEVICE.ordinal()),
                        Long.toString(deviceId)});

    }

    /**
     * Returns the first row whose call_id matches, or null when none does. There is no account
     * filter and no ordering, so if several rows share the value, which one comes back is not
     * defined.
     */
    CallLogItem getCallByNameId(String callSID) {
        List<CallLogItem> calls = getCallBy(" WHERE call_id LIKE ?", new String[]{callSID});
        if (calls.isEmpty()) {
            return null;
        }
        return calls.get(0);
    }

    /**
     * Looks up a row by server_id in the same way, returning the first match or null.
     */
    CallLogItem getCallBySid(String callSID) {
        List<CallLogItem> calls = getCallBy(" WHERE server_id LIKE ?", new String[]{callSID});
        if (calls.isEmpty()) {
            return null;
        }
        return calls.get(0);
    }

    /**
     * The where text is appended straight after the table name, so it must start with a space. The
     * cursor starts before the first row, which lets moveToNext alone walk every row.
     */
    private List<CallLogItem> getCallBy(String where, String[] whereArgs) {
        List<CallLogItem> tempUnread = new ArrayList<>();

        try (Cursor cursor = db.getDb().rawQuery("SELECT * FROM ca_calls2" +
                where, whereArgs)) {
            while (cursor.moveToNext()) {
                tempUnread.add(getCallLogEntry(cursor));
            }
        } catch (Exception e) {
            Timber.e(e, "Error reading call from database");
        }
        return tempUnread;
    }

    /**
     * Supports paging backwards: rows created strictly before untill, newest first. A limit of
     * zero or less means no limit; for example untill = 1000 with limit = 20 yields at most the 20
     * newest rows created before 1000.
     */
    List<CallLogItem> readCallsFromDatabaseBefore(long untill, int limit) {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();

        where.append("SELECT * FROM ").append("ca_calls2");

        where.append(" WHERE ").append("created")
                .append(" < ? ");
        args.add(String.valueOf(untill));

        where.append(" AND ").append("account")
                .append(" LIKE ? ");
        args.add(Utils.getAccountId(db.context));

        where.append(" ORDER BY ").append("created")
                .append(" DESC");

        if (limit > 0) {
            where.append(" LIMIT ").append(limit);
        }

        return readCallsFromDatabase(where.toString(),
                args.toArray(new String[args.size()]));

    }

    /**
     * Reads rows created at or after the given time, newest first. Each ReadParams filter is added
     * only when set, and the call type is written into the SQL as a literal rather than bound.
     */
    List<CallLogItem> readCallsFromDatabaseSince(long after, ReadParams params) {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();

        where.append("SELECT * FROM ").append("ca_calls2");

        where.append(" WHERE ").append("created")
                .append(" >= ? ");
        args.add(String.valueOf(after));

        where.append(" AND ").append("account")
                .append(" LIKE ? ");
        args.add(Utils.getAccountId(db.context));

        if (params.getInternalType() != null) {
            where.append(" AND ").append("internal")
                    .append(" = ? ");
            args.add(Integer.toString(params.getInternalType().ordinal()));
        }
        if (params.getCallType() != null) {
            where.append(" AND ").append("type")
                    .append(" = ").append(params.getCallType());
        }
        // Zero is the column default, so this keeps only rows stored with no device.
        if (params.getCheckNoDeviceId()) {
            where.append(" AND ").append("device_id")
                    .append(" = 0");
        }

        where.append(" ORDER BY ").append("created")
                .append(" DESC");

        if (params.getLimit() > 0) {
            where.append(" LIMIT ").append(params.getLimit());
        }

        return readCallsFromDatabase(where.toString(),
                args.toArray(new String[args.size()]));

    }


    /**
     * Both bounds are exclusive: with start = 100 and to = 200, a call created at 150 is returned,
     * but ones at exactly 100 or 200 are not. A null internal type means no filter on that column.
     */
    List<CallLogItem> readCallsFromDatabaseBetween(long start, long to, CallLogItem.InternalType internalType) {
        ArrayList<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        where.append("SELECT * FROM ").append("ca_calls2");

        where.append(" WHERE ").append("created")
                .append(" > ? ");
        args.add(String.valueOf(start));

        where.append(" AND ").append("created")
                .append(" < ? ");
        args.add(String.valueOf(to));

        where.append(" AND ").append("account")
                .append(" LIKE ? ");
        args.add(Utils.getAccountId(db.context));
        if (internalType != null) {
            where.append(" AND ").append("internal")
                    .append(" = ? ");
            args.add(Integer.toString(internalType.ordinal()));
        }
        where.append(" ORDER BY ").append("created")
                .append(" DESC");

        return readCallsFromDatabase(where.toString(),
                args.toArray(new String[args.size()]));
    }

    /**
     * Lists the account's calls whose type equals the platform call log's blocked type, or an
     * empty list when there is no account; the cursor is closed in the finally block.
     */
    List<CallLogItem> queryBlockedCalls() {
        List<CallLogItem> tempUnread = new ArrayList<>();

        if (Utils.getAccountId(db.context) == null) {
            return tempUnread;
        }

        Cursor cursor = null;
        try {

            String[] args = {Integer.toString(CallLog.Calls.BLOCKED_TYPE), Utils.getAccountId(db.context)};
            cursor = db.getDb().rawQuery("SELECT * FROM ca_calls2" +
                            " WHERE type=? AND account LIKE ?",
                    args);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tempUnread.add(getCallLogEntry(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Timber.e(e, "Error reading voicemails from database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tempUnread;
    }


    /**
     * FIRST sorts descending, so it yields the newest call, and LAST sorts ascending, so it yields
     * the oldest. LIMIT 1 means the loop runs at most once. The result is null when there is no
     * account, no matching row, or a query error.
     */
    private CallLogItem queryEdgeCall(BelroNiaSQLLiteOpenHelper.FirstLast firstOrLast, CallLogItem.InternalType internalType) {
        if (Utils.getAccountId(db.context) == null) {
            return null;
        }

        Cursor cursor = null;
        CallLogItem call = null;
        try {
            ArrayList<String> args = new ArrayList<>();
            StringBuilder where = new StringBuilder();
            where.append("SELECT * FROM ").append("ca_calls2");

            where.append(" WHERE ").append("account")
                    .append(" LIKE ? ");
            args.add(Utils.getAccountId(db.context));
            if (internalType != null) {
                where.append(" AND ").append("internal")
                        .append(" = ? ");
                args.add(Integer.toString(internalType.ordinal()));
            }

            where.append(" ORDER BY ").append("created");
            if (firstOrLast == BelroNiaSQLLiteOpenHelper.FirstLast.FIRST) {
                where.append(" DESC");
            } else {
                where.append(" ASC");
            }
            where.append(" LIMIT 1");

            cursor = db.getDb().rawQuery(where.toString(),
                    args.toArray(new String[args.size()]));
            while (cursor.moveToNext()) {
                call = getCallLogEntry(cursor);
            }
        } catch (Exception e) {
            Timber.e(e, "Error reading most recent call from database of non yelo internal type");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return call;
    }

    CallLogItem queryMostRecentCall(CallLogItem.InternalType internalType) {
        return queryEdgeCall(BelroNiaSQLLiteOpenHelper.FirstLast.FIRST, internalType);
    }

    CallLogItem queryEldestCall(CallLogItem.InternalType internalType) {
        return queryEdgeCall(BelroNiaSQLLiteOpenHelper.FirstLast.LAST, internalType);
    }


    /**
     * Looks up each column by name, so the cursor must carry every column, as the SELECT * queries
     * do.
     */
    @NonNull
    private CallLogItem getCallLogEntry(Cursor cursor) {
        CallLogItem call = new CallLogItem();
        call.setDate(cursor.getLong(cursor.getColumnIndex("created")));
        call.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
        call.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        call.setCallType(cursor.getInt(cursor.getColumnIndex("type")));
        call.setServerActionType(CallLogItem.ServerActionType.from(cursor.getInt(cursor.getColumnIndex("server_action_type"))));
        call.setTwilioCallId(cursor.getString(cursor.getColumnIndex("server_id")));
        call.setParentCallId(cursor.getString(cursor.getColumnIndex("parent_sid")));
        call.setDeviceId(cursor.getLong(cursor.getColumnIndex("device_id")));
        call.setYeloId(cursor.getString(cursor.getColumnIndex("call_id")));
        call.setName(cursor.getString(cursor.getColumnIndex("name")));

        // Reverses the mapping used on write, so only 0 or 1 comes back as the unread count.
        call.setUnread(cursor.getInt(cursor.getColumnIndex("read")) > 0 ? 0 : 1);
        call.setInternalType(CallLogItem.InternalType.from(cursor.getInt(cursor.getColumnIndex("internal"))));
        call.setRecording(cursor.getString(cursor.getColumnIndex("recording")));
        call.setCity(cursor.getString(cursor.getColumnIndex("city")));
        call.setCountry(cursor.getString(cursor.getColumnIndex("country")));
        call.setState(cursor.getString(cursor.getColumnIndex("state")));
        call.setTranscription(cursor.getString(cursor.getColumnIndex("transcription")));
        // The video flag was written as 1 or 0, so any nonzero value reads back as true.
        call.setVideo(cursor.getShort(cursor.getColumnIndex("video")) != 0);
        call.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        return call;
    }


    /**
     * @return boolean whether there any call that has blocked type
     */
    boolean hasBlockedCalls() {
        if (Utils.getAccountId(db.context) == null) {
            return false;
        }

        Cursor cursor = null;
        try {

            String[] args = new String[]{
                    Integer.toString(CallLog.Calls.BLOCKED_TYPE),
                    Utils.getAccountId(db.context)
            };
            cursor = db.getDb().rawQuery("SELECT * FROM ca_calls2" +
                            " WHERE type = ? " +
                            "AND account LIKE ? ",
                    args);
            // getCount runs the query, so this is true when at least one blocked row exists for
            // the account; an exception is logged and gives false.
            return cursor.getCount() > 0;
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * @return boolean whether there is any call with the given device id whose internal type is not DEVICE
     */
    boolean hasNormalCallWithDeviceId(long deviceId) {
        // Unlike readDeviceCallsWithDeviceId, this matches rows whose internal column is anything
        // except the DEVICE ordinal.
        if (Utils.getAccountId(db.context) == null) {
            return false;
        }

        Cursor cursor = null;
        try {
            String[] args = new String[]{
                    Long.toString(deviceId),
                    Integer.toString(CallLogItem.InternalType.DEVICE.ordinal()),
                    Utils.getAccountId(db.context)
            };
            cursor = db.getDb().rawQuery("SELECT * FROM ca_calls2" +
                            " WHERE device_id = ? " +
                            "AND internal != ? " +
                            "AND account LIKE ? ",
                    args);
            return cursor.getCount() > 0;
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Substring search over name or address, so "55" matches an address such as "+15551234". A
     * null argument becomes the literal text "%null%" through string concatenation.
     */
    List<CallLogItem> queryCallsFromDatabase(String like) {
        List<CallLogItem> tempUnread = new ArrayList<>();

        if (Utils.getAccountId(db.context) == null) {
            return tempUnread;
        }

        Cursor cursor = null;
        try {

            String likeWithWildCards = "%" + like + "%";
            String[] args = {likeWithWildCards, likeWithWildCards,
                    Utils.getAccountId(db.context)};
            cursor = db.getDb().rawQuery("SELECT * FROM ca_calls2" +
                            " WHERE (name LIKE ? or " +
                            "address LIKE ?) AND " +
                            "account LIKE ?",
                    args);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tempUnread.add(getCallLogEntry(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Timber.e(e, "Error reading voicemails from database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tempUnread;
    }

    /**
     * Counts the current account's rows, selecting only one column since only the count is used; a
     * failure is logged and reported as 0.
     */
    int getCountOfCalls() {

        Cursor cursor = null;
        try {
            String[] args = {Utils.getAccountId(db.context)};
            cursor = db.getDb()
                    .rawQuery("SELECT call_id FROM " +
                            "ca_calls2 WHERE " +
                            "account LIKE ?", args);
            return cursor.getCount();
        } catch (Exception e) {
            Timber.e("Could not count normal call entries: %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * The order matters: old rows are read before the new table is created, each is inserted with
     * JUST_INSERT, and only then is the old table cleared. Row ids are not copied, so each call
     * gets a new autoincrement id, which is set back on the item.
     */
    void onUpgrade41(SQLiteDatabase db, String accountId) {
        TableCall39 tableCall39 = new TableCall39(db);
        List<CallLogItem> calls = tableCall39.readAllCalls(accountId);
        createTable(db);
        for (CallLogItem call : calls) {
            updateOrInsertCallToDatabase(db, accountId, call, InsertFlag.JUST_INSERT);
        }
        tableCall39.clear();
    }

    /**
     * Same migration as onUpgrade41, reading from the table handled by TableCall42; every copied
     * row is stamped with the given account id.
     */
    void onUpgrade43(SQLiteDatabase db, String accountId) {
        TableCall42 tableCall42 = new TableCall42(db);
        List<CallLogItem> calls = tableCall42.readAllCalls(accountId);
        createTable(db);
        for (CallLogItem call : calls) {
            updateOrInsertCallToDatabase(db, accountId, call, InsertFlag.JUST_INSERT);
        }
        tableCall42.clear();
    }
}
