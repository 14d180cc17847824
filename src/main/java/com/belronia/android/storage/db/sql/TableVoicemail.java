/*
 * Stores and reads voicemail records in one SQLite table. Inserts, updates and most reads are tied
 * to the current account id from Utils. Insert and update flatten a VoicemailItem into
 * ContentValues. Every read that returns items sends its cursor rows through one row-mapping
 * method. List reads build a parameterised query with optional bounds on the created time and an
 * optional row limit, always newest first. The edge query reuses the same account filter with a
 * one-row limit. createTable has to run before any other method uses the table, and destroyTable
 * drops it.
 */
package com.belronia.android.storage.db.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.belronia.android.data.VoicemailItem;
import com.belronia.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Class to manage the yelo_voicemail table.
 */
class TableVoicemail implements BaseColumns {
    /**
     * Helper that supplies both the database handle and the context used to look up the account
     * id.
     */
    private final BelroNiaSQLLiteOpenHelper db;

    TableVoicemail(BelroNiaSQLLiteOpenHelper db) {
        this.db = db;
    }

    /**
     * Maps the row the cursor is on. The cursor must be on a row and must include every column
     * read here, so it is only given SELECT * results. Any positive value in read becomes true.
     */
    private VoicemailItem getVoicemailItem(Cursor cur) {
        VoicemailItem voicemailItem = new VoicemailItem();

        voicemailItem.setDate(cur.getLong(cur.getColumnIndex("created")));
        voicemailItem.setDuration(cur.getInt(cur.getColumnIndex("duration")));
        voicemailItem.setReadDate(cur.getLong(cur.getColumnIndex("read_date")));
        voicemailItem.setRead(cur.getInt(cur.getColumnIndex("read")) > 0);
        voicemailItem.setFrom(cur.getString(cur.getColumnIndex("address")));
        voicemailItem.setText(cur.getString(cur.getColumnIndex("txt")));
        voicemailItem.setName(cur.getString(cur.getColumnIndex("name")));
        voicemailItem.setTo(cur.getString(cur.getColumnIndex("to_address")));

        voicemailItem.setBelroNiaId(cur.getString(cur.getColumnIndex("voicemail_id")));
        voicemailItem.setRecording(cur.getString(cur.getColumnIndex("recording")));
        voicemailItem.setCallId(cur.getString(cur.getColumnIndex("call_id")));
        voicemailItem.setId(cur.getLong(cur.getColumnIndex("_id")));

        return voicemailItem;
    }

    /**
     * FIRST sorts created descending and so yields the newest row; LAST sorts ascending and yields
     * the oldest. The result is null when there is no account, no row matches, or the query throws
     * (the error is logged).
     */
    private VoicemailItem queryEdgeVoicemailCall(BelroNiaSQLLiteOpenHelper.FirstLast fl) {

        String accountId = Utils.getAccountId(db.context);
        // Without an account id the LIKE filter has nothing to bind, so the method returns early.
        if (accountId == null) return null;

        Cursor cursor = null;
        VoicemailItem voicemailItem = null;
        try {
            ArrayList<String> args = new ArrayList<>();
            StringBuilder queryString = new StringBuilder();

            queryString.append("SELECT * FROM ").append("yelo_voicemail")
                    .append(" WHERE ").append("account")
                    .append(" LIKE ? ");
            args.add(accountId);

            // Sort by date then limit to one row to pick the newest or the oldest voicemail
            queryString.append(" ORDER BY ").append("created");
            if (fl == BelroNiaSQLLiteOpenHelper.FirstLast.FIRST) {
                queryString.append(" DESC");
            } else {
                queryString.append(" ASC");
            }

            queryString.append(" LIMIT 1");

            String[] arrayArgs = new String[args.size()];
            args.toArray(arrayArgs);

            cursor = db.getDb().rawQuery(queryString.toString(), arrayArgs);
            // moveToFirst is false on an empty result, so voicemailItem stays null.
            if (cursor.moveToFirst()) {
                voicemailItem = getVoicemailItem(cursor);
            }
        } catch (Exception e) {
            Timber.e(e, "Error reading most recent voicemail from database ");
        } finally {
            // Closing in finally releases the cursor even when mapping the row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return voicemailItem;
    }

    /**
     * Because call_id and voicemail_id are UNIQUE ON CONFLICT REPLACE, inserting a row that
     * repeats either value deletes the old row and stores the new one under a fresh _id. The
     * indexes back lookup by voicemail id, listing by created and account, and lookup by address
     * and account.
     */
    void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE yelo_voicemail ("
                + "_id INTEGER PRIMARY KEY,"
                + "account TEXT,"
                + "name TEXT,"
                + "to_address TEXT,"
                + "read INTEGER,"
                + "created INTEGER,"
                + "read_date TEXT,"
                + "duration INTEGER,"
                + "address TEXT,"
                + "call_id TEXT UNIQUE ON CONFLICT REPLACE,"
                + "txt TEXT,"
                + "recording TEXT,"
                + "voicemail_id TEXT UNIQUE ON CONFLICT REPLACE" + " );\n");
        db.execSQL("CREATE INDEX voicemail_idx1 ON yelo_voicemail" +
                "(voicemail_id);\n");
        db.execSQL("CREATE INDEX voicemail_idx2 ON yelo_voicemail" +
                "(created,account);\n");
        db.execSQL("CREATE INDEX voicemail_idx3 ON yelo_voicemail" +
                "(address,account);\n");
    }

    /**
     * Matches on the item's voicemail id with no account filter. Returns true if at least one row
     * was removed.
     */
    boolean deleteVoicemailFromDatabase(VoicemailItem voicemailItem) {
        int deleted = db.getDb().delete("yelo_voicemail", "voicemail_id" +
                " LIKE ?", new String[]{voicemailItem.getBelroNiaId()});
        return deleted > 0;
    }

    /**
     * Empties the table for all accounts. Returns false when it was already empty.
     */
    boolean deleteVoicemailsFromDatabase() {
        int deleted = db.getWritableDatabase().delete("yelo_voicemail", null, null);
        return deleted > 0;
    }

    void deleteVoicemailsSince(long ts) {
        // Removes rows with created strictly greater than ts, across all accounts.
        db.getWritableDatabase().delete("yelo_voicemail", "created > " + ts, null);
    }

    void destroyTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS yelo_voicemail");
    }

    /**
     * Counts the rows of every account using the cursor's row count. Returns 0 if the query fails.
     */
    int getCountOfVoicemails() {
        Cursor cursor = null;
        try {
            cursor = db.getDb().rawQuery("SELECT _id FROM " +
                    "yelo_voicemail", null);
            return cursor.getCount();
        } catch (Exception e) {
            Timber.e("Could not count voicemail call entries: %s", e.getMessage());
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the local _id of the first row whose call_id matches. Returns null when nothing
     * matches or the query fails.
     */
    Long getVoicemailByCallId(String callId) {
        Cursor cursor = null;
        try {
            cursor = db.getDb().rawQuery("SELECT _id FROM " +
                    "yelo_voicemail WHERE call_id" +
                    " LIKE ?", new String[]{callId});
            Long id = null;
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
            }

            return id;
        } catch (Exception e) {
            Timber.e(e, "Error reading call from database %s", callId);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the full item for the first row with this voicemail id. Returns null when no row
     * matches or on error.
     */
    VoicemailItem getVoicemailByNameId(String voicemailId) {
        try (Cursor cursor = db.getDb().rawQuery("SELECT * FROM " +
                "yelo_voicemail WHERE voicemail_id" +
                " LIKE ?", new String[]{voicemailId})) {
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                // no matching row
                return null;
            }
            return getVoicemailItem(cursor);
        } catch (Exception e) {
            Timber.e(e, "Error reading call from database %s", voicemailId);
            return null;
        }
    }

    /**
     * On success the new row id is written back into the item. insert returns -1 on failure, which
     * makes the method return false. A null read flag is stored as 0.
     */
    public boolean insertVoicemailToDatabase(VoicemailItem voicemailItem) {
        ContentValues values = new ContentValues();
        values.put("voicemail_id", voicemailItem.getBelroNiaId());
        values.put("created", voicemailItem.getDate());
        values.put("to_address", voicemailItem.getTo());
        values.put("call_id", voicemailItem.getCallId());
        values.put("duration", voicemailItem.getDuration());
        values.put("read", (Boolean.TRUE.equals(voicemailItem.getRead()) ? 1 : 0));
        values.put("read_date", voicemailItem.getReadDate());
        values.put("address", voicemailItem.getFrom());
        values.put("txt", voicemailItem.getText());
        values.put("name", voicemailItem.getName());
        values.put("recording", voicemailItem.getRecording());
        // The row is stamped with whichever account is current at write time, which may be null.
        values.put("account", Utils.getAccountId(db.context));

        long lastInsertRowId = db.getDb().insert("yelo_voicemail", null, values);
        if (lastInsertRowId > 0) {
            voicemailItem.setId(lastInsertRowId);
        }
        return lastInsertRowId > 0;
    }

    /**
     * Oldest voicemail for the current account by created time, or null.
     */
    VoicemailItem queryEldestVoicemailCall() {
        return queryEdgeVoicemailCall(BelroNiaSQLLiteOpenHelper.FirstLast.LAST);
    }

    List<VoicemailItem> readVoicemailsFromDatabase() {
        // Passing zero for lower, upper and limit turns off each filter, so every row of the
        // account comes back, newest first.
        return readVoicemailsFromDatabase(0, 0, 0);
    }

    List<VoicemailItem> readVoicemailsFromDatabaseAfter(long timeStamp, int limit) {
        // Rows strictly newer than timeStamp, newest first, capped at limit. For example,
        // timeStamp 1000 and limit 20 give the 20 newest rows with created > 1000. A limit of 0
        // means no cap.
        return readVoicemailsFromDatabase(timeStamp, 0, limit);
    }

    List<VoicemailItem> readVoicemailsFromDatabaseBetween(long timeStampLower, long timeStampUpper) {
        // Both bounds are exclusive. A bound of 0 drops that side of the range.
        return readVoicemailsFromDatabase(timeStampLower, timeStampUpper, 0);
    }

    /**
     * Finds rows by voicemail id. to_address is not written, so it keeps its stored value. account
     * is overwritten with the current account. Returns true if any row changed.
     */
    boolean updateVoicemailToDatabase(VoicemailItem voicemailItem) {
        ContentValues values = new ContentValues();
        values.put("voicemail_id", voicemailItem.getBelroNiaId());
        values.put("created", voicemailItem.getDate());
        values.put("txt", voicemailItem.getText());
        values.put("duration", voicemailItem.getDuration());
        values.put("read", (Boolean.TRUE.equals(voicemailItem.getRead()) ? 1 : 0));
        values.put("read_date", voicemailItem.getReadDate());
        values.put("address", voicemailItem.getFrom());
        values.put("recording", voicemailItem.getRecording());
        values.put("name", voicemailItem.getName());
        values.put("call_id", voicemailItem.getCallId());
        values.put("account", Utils.getAccountId(db.context));

        int rowsUpdated = db.getDb().update("yelo_voicemail", values, "voicemail_id" + " LIKE ?",
                new String[]{voicemailItem.getBelroNiaId()});
        return rowsUpdated > 0;
    }

    private List<VoicemailItem> readVoicemailsFromDatabase(long timeStampLower, long timeStampUpper, int limit) {
        List<VoicemailItem> voicemailItems = new ArrayList<>();

        String accountId = Utils.getAccountId(db.context);
        if (accountId == null) return voicemailItems;

        ArrayList<String> args = new ArrayList<>();
        StringBuilder queryString = new StringBuilder();

        queryString.append("SELECT * FROM ").append("yelo_voicemail")
                .append(" WHERE ").append("account")
                .append(" LIKE ? ");
        args.add(accountId);

        // Filters are added only for positive values, which is why callers use 0 to mean
        // unbounded.
        if (timeStampLower > 0) {
            queryString.append(" AND ").append("created").append(" > ?");
            args.add(Long.toString(timeStampLower));
        }
        if (timeStampUpper > 0) {
            queryString.append(" AND ").append("created").append(" < ?");
            args.add(Long.toString(timeStampUpper));
        }

        queryString.append(" ORDER BY ").append("created").append(" DESC");

        if (limit > 0) {
            // limit is appended as literal text rather than bound, since it is an int; 0 or a
            // negative value adds no LIMIT.
            queryString.append(" LIMIT ").append(limit);
        }

        String[] arrayArgs = new String[args.size()];
        args.toArray(arrayArgs);

        voicemailItems = readVoicemailsFromDatabase(queryString.toString(), arrayArgs);
        return voicemailItems;
    }

    /**
     * Runs a prepared query and maps each row in order. Items gathered before an exception are
     * still returned, because the error is only logged.
     */
    private List<VoicemailItem> readVoicemailsFromDatabase(String query, String[] args) {
        List<VoicemailItem> voicemailItems = new ArrayList<>();

        String accountId = Utils.getAccountId(db.context);
        if (accountId == null) return voicemailItems;

        // try-with-resources closes the cursor on both normal and exceptional exit.
        try (Cursor cursor = db.getDb().rawQuery(query, args)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                VoicemailItem voicemailItem = getVoicemailItem(cursor);
                voicemailItems.add(voicemailItem);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Timber.e(e, "Error reading voicemails from database");
        }

        return voicemailItems;
    }
}
