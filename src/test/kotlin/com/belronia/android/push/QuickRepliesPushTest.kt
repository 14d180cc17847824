package com.belronia.android.push

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class QuickRepliesPushTest {
    private val rig = PushRig()

    @Test
    fun quickRepliesPushGetsTheSmartReplyAnswerForTheConversation() {
        val logs = java.util.Collections.synchronizedList(mutableListOf<String>())
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { logs.add(message) }
        })
        // A Spanish caller: ML Kit's smart reply serves English only, and answers "not supported".
        rig.push("quick_replies", "text" to "Hola, estoy buscando a Dana, gracias", "from" to "+15557770003", "client_id" to rig.webDevice)
        assertTrue(rig.await { logs.contains("Smart replies Language not supported") })
        // That answer is only logged: nothing goes back to the asking device.
        Thread.sleep(300)
        assertTrue(rig.server.outbox().none { it.contains(rig.webRegistration) })
    }
}
