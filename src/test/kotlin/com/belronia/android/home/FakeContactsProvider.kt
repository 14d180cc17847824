package com.belronia.android.home

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import org.robolectric.Robolectric

/**
 * The device's contacts for the tests: Robolectric has no contacts provider. Answers the contacts
 * list (ContactsContract.Contacts) and phone rows (CommonDataKinds.Phone) from [contacts], every
 * other query with no rows.
 */
class FakeContactsProvider : ContentProvider() {
    class Contact(val id: Long, val name: String, val number: String, val starred: Boolean = false)

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val path = uri.path ?: ""
        val columns = projection ?: arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME)
        val cursor = MatrixCursor(columns)
        val rows = when {
            path == "/contacts" -> contacts.sortedBy { it.name }
            path.startsWith("/data/phones") && args?.isNotEmpty() == true -> contacts.filter { it.id.toString() == args[0] }
            else -> emptyList()
        }
        for (c in rows) cursor.addRow(columns.map { col ->
            when (col) {
                ContactsContract.Contacts._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID -> c.id
                ContactsContract.Contacts.DISPLAY_NAME -> c.name
                ContactsContract.Contacts.STARRED -> if (c.starred) 1 else 0
                ContactsContract.CommonDataKinds.Phone.NUMBER -> c.number
                ContactsContract.Contacts.HAS_PHONE_NUMBER -> 1
                else -> null
            }
        }.toTypedArray())
        return cursor
    }

    companion object {
        var contacts: List<Contact> = emptyList()

        fun install(vararg list: Contact) {
            contacts = list.toList()
            Robolectric.setupContentProvider(FakeContactsProvider::class.java, ContactsContract.AUTHORITY)
        }
    }
}
