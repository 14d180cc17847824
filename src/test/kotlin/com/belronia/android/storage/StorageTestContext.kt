package com.belronia.android.storage

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.server.AlarmUseCase
import com.belronia.android.storage.db.sql.BelroNiaSQLLiteOpenHelper
import java.lang.reflect.Proxy

/**
 * The storage classes read the account id through BelroNiaApplication. This gives them one
 * without starting the whole app: a BelroNiaApplication attached to the test's plain Application
 * (run the tests with @Config(application = Application::class)), and a context whose application
 * context is that instance.
 */
class StorageTestContext {
    private val base = ApplicationProvider.getApplicationContext<Application>()
    val app = BelroNiaApplication().also {
        ContextWrapper::class.java.getDeclaredField("mBase").apply { isAccessible = true }.set(it, base)
    }
    val context: Context = object : ContextWrapper(base) {
        override fun getApplicationContext(): Context = app
    }

    fun setAccount(id: String) = app.componentRoot.preferenceUseCase.setSharedPreference("account_id", id)

    /** A helper on a fresh "call_assistant" file; events and alarms go nowhere. */
    fun newHelper() = BelroNiaSQLLiteOpenHelper(context, noOp<EventsUseCase>(), noOp<AlarmUseCase>())

    private inline fun <reified T> noOp(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T
}
