package com.belronia.android

import android.content.Context
import backend.BackendServer
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser
import org.robolectric.shadows.ShadowLooper

/**
 * The backend stand-in (stubs/backend) on a free local port, and the app pointed at it through its
 * own setting for the backend: the remote-config value `https_api`, laid over the app's defaults.
 */
object TestBackend {
    val server: BackendServer by lazy { BackendServer.start(0) }

    fun pointApp(context: Context): BackendServer {
        val defaults: MutableMap<String, Any> = HashMap(DefaultsXmlParser.getDefaultsFromXml(context, R.xml.config))
        defaults["https_api"] = server.baseUrl()
        val task = FirebaseRemoteConfig.getInstance().setDefaultsAsync(defaults)
        val until = System.currentTimeMillis() + 10_000
        while (!task.isComplete && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        return server
    }
}
