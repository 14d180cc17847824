package com.belronia.android.storage.db.sql

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.data.CallLogItem
import com.belronia.android.data.ReminderItem
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BelroNiaApplication::class)
class BelroNiaSQLLiteOpenHelperTest {
    private val app = ApplicationProvider.getApplicationContext<BelroNiaApplication>()
    private val root get() = app.componentRoot

    @Before
    fun freshDatabase() {
        app.deleteDatabase("call_assistant")
        root.preferenceUseCase.setSharedPreference("account_id", "acc-1")
    }

    private fun newHelper() = BelroNiaSQLLiteOpenHelper(app, root.events, root.alarmUseCase)

    private fun call(callId: String, date: Long) = CallLogItem().apply {
        setYeloId(callId)
        address = "+15551234567"
        this.date = date
        callType = 1
    }

    @Test
    fun callsAreStoredAndCountedPerAccount() {
        val helper = newHelper()
        helper.updateOrInsertCallToDatabase(call("c1", 1000))
        helper.updateOrInsertCallToDatabase(call("c2", 2000))
        // The same call id updates its row instead of adding one.
        helper.updateOrInsertCallToDatabase(call("c2", 2000))

        assertEquals(2, helper.getCountOfCalls())
        val read = helper.readCallsFromDatabaseSince(0, ReadParams(internalType = CallLogItem.InternalType.NORMAL))
        assertEquals(setOf("c1", "c2"), read.map { it.belroNiaId }.toSet())

        root.preferenceUseCase.setSharedPreference("account_id", "acc-2")
        assertEquals(0, helper.getCountOfCalls())
    }

    @Test
    fun aReminderForTheSameNumberReplacesTheOldOne() {
        val helper = newHelper()
        helper.insertReminderToDatabase(ReminderItem().apply { address = "+15551234567"; date = 1000 })
        helper.insertReminderToDatabase(ReminderItem().apply { address = "+15551234567"; date = 2000 })

        val reminders = helper.readRemindersFromDatabase()
        assertEquals(1, reminders.size)
        assertEquals(2000L, reminders[0].date)
    }

    @Test
    fun upgradeFromVersion40MovesTheOldCallsIntoTheCurrentTable() {
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("call_assistant").apply { parentFile?.mkdirs() }, null).use { old ->
            old.execSQL("CREATE TABLE yelo_call (_id INTEGER PRIMARY KEY AUTOINCREMENT, call_id TEXT, account TEXT," +
                    " type INTEGER, created INTEGER, name TEXT, internal INTEGER, read INTEGER, duration INTEGER," +
                    " address TEXT, recording TEXT, sid TEXT, parent_sid TEXT, city TEXT, country TEXT, state TEXT," +
                    " transcription TEXT)")
            old.execSQL("CREATE TABLE recent_call_occasions (_id INTEGER PRIMARY KEY, number TEXT, event_date INTEGER, event_type INTEGER)")
            old.execSQL("INSERT INTO yelo_call (call_id, account, type, created, address, read, internal, duration)" +
                    " VALUES ('old-1', 'acc-1', 1, 1000, '+15551234567', 1, 0, 30)")
            old.version = 40
        }

        val helper = newHelper()

        assertEquals(1, helper.getCountOfCalls())
        assertEquals("old-1", helper.readCallsFromDatabaseSince(0, ReadParams())[0].belroNiaId)
    }
}
