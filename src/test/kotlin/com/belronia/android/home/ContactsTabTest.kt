package com.belronia.android.home

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.belronia.android.R
import com.belronia.android.ui.main.BelroNiaMainActivity
import com.belronia.android.ui.main.contacts.ContactsFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The contacts tab and the home search: the contacts tab lists the device's contacts and the search filters it. */
@RunWith(RobolectricTestRunner::class)
class ContactsTabTest {
    private fun names(list: RecyclerView) = (0 until list.childCount).flatMap {
        HomeSession.texts(list.getChildAt(it).findViewById(R.id.contactName) ?: return@flatMap emptyList<String>())
    }

    @Test
    fun searchFiltersTheContactsTabByNameWithoutAccents() {
        FakeContactsProvider.install(
            FakeContactsProvider.Contact(1, "Ann Lee", "+15550001111", starred = true),
            FakeContactsProvider.Contact(2, "José Díaz", "+15550002222"),
            FakeContactsProvider.Contact(3, "Zoe Park", "+15550003333"))
        HomeSession.login()
        val act = Robolectric.buildActivity(BelroNiaMainActivity::class.java).setup().get()
        act.mViewPager.currentItem = 1
        val fragment = act.mAdapterViewPager.getItem(1) as ContactsFragment
        HomeSession.waitFor { fragment.view?.findViewById<RecyclerView>(R.id.listView)?.let { names(it).size == 3 } == true }
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.listView)
        assertEquals(listOf("Ann Lee", "José Díaz", "Zoe Park"), names(list))
        // The action bar offers the tab's Search.
        HomeSession.waitFor { HomeSession.barMenu(act).let { m -> (0 until m.size()).any { m.getItem(it).title == act.getString(R.string.search_view) } } }

        // The search box of the home screen filters the current tab after a pause in typing.
        val search = act.findViewById<EditText>(R.id.searchText)
        search.setText("jose")
        HomeSession.waitFor { names(list) == listOf("José Díaz") }
        // A name nobody has lists nobody; clearing the search brings everyone back.
        search.setText("xyz")
        HomeSession.waitFor { names(list).isEmpty() }
        search.setText("")
        HomeSession.waitFor { names(list).size == 3 }
    }
}
