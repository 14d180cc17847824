package com.belronia.android.storage.db

import androidx.test.core.app.ApplicationProvider
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.data.BlockedNumberItem
import com.belronia.android.storage.db.sql.BelroNiaSQLLiteOpenHelper
import com.belronia.android.storage.db.sql.listener.BelroNiaBlockSQLiteListener
import com.belronia.android.utils.PhoneUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BelroNiaApplication::class)
class BlockedNumbersRoundTripTest {
    private val app = ApplicationProvider.getApplicationContext<BelroNiaApplication>()
    private lateinit var helper: BelroNiaSQLLiteOpenHelper
    private lateinit var db: CADbAccess

    @Before
    fun freshDatabase() {
        app.deleteDatabase("call_assistant")
        app.componentRoot.preferenceUseCase.setSharedPreference("account_id", "acc-1")
        helper = BelroNiaSQLLiteOpenHelper(app, app.componentRoot.events, app.componentRoot.alarmUseCase)
        db = CADbAccessImpl(helper)
    }

    private val added = mutableListOf<String>()
    private val deleted = mutableListOf<String>()
    // Held here because the table keeps its listeners weakly.
    private val listener = object : BelroNiaBlockSQLiteListener {
        override fun numberAdded(item: BlockedNumberItem) { added += item.number }
        override fun numberDeleted(item: BlockedNumberItem) { deleted += item.number }
    }

    @Test
    fun aNumberBlockedTrimmedIsFoundAndUnblockedTrimmed() {
        val typed = "+1 (555) 123-4567"
        helper.addBlockSQLiteListener(listener)

        db.addBlockedNumber(PhoneUtils.trim(typed))
        assertTrue(db.hasBlockedNumber("+15551234567"))
        // A stored national number also matches the number with its country code in front.
        db.addBlockedNumber("5559876543")
        assertTrue(db.hasBlockedNumber("+15559876543"))

        db.removeBlockedNumber(PhoneUtils.trim(typed))
        assertFalse(db.hasBlockedNumber("+15551234567"))
        assertEquals(listOf("+15551234567", "5559876543"), added)
        assertEquals(listOf("+15551234567"), deleted)
    }

    @Test
    fun storingTheServerListReplacesTheBlockedSet() {
        db.addBlockedNumber("+15550000001")
        db.storeBlockedNumbers(listOf(BlockedNumberItem("+15550000002"), BlockedNumberItem("+15550000003")))

        assertFalse(db.hasBlockedNumber("+15550000001"))
        assertEquals(setOf("+15550000002", "+15550000003"), helper.readBlockedNumbersFromDatabase().map { it.number }.toSet())
    }
}
