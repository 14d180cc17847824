package com.belronia.android

import android.content.Context
import backend.BackendServer
import com.belronia.android.server.endpoint.BelroNiaClient
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL

/**
 * The backend stand-in (stubs/backend) on a free local port, and the app pointed at it through its
 * own setting for the backend: the remote-config value `https_api`, laid over the app's defaults.
 */
object TestBackend {
    val server: BackendServer by lazy { BackendServer.start(0) }

    /** Points the app at [url], by default the in-process stand-in (started on first use). */
    /**
     * The host creates the manifest's content providers at process start; Robolectric leaves it
     * to the test. ML Kit's sets up its context (smart reply, barcode scanning) there, once per process.
     */
    fun startMlKit() {
        try {
            MlKitContext.getInstance()
        } catch (e: IllegalStateException) {
            Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.belronia.android.mlkitinitprovider")
        }
    }

    fun pointApp(context: Context, url: String? = null): String {
        // The app lays its own remote-config defaults (https_api empty) once its instance-id request
        // ends (it fails offline here): let that run first, so this setting goes on top.
        val instanceId = FirebaseInstanceId.getInstance().instanceId
        waitUntil { instanceId.isComplete }
        val defaults: MutableMap<String, Any> = HashMap(DefaultsXmlParser.getDefaultsFromXml(context, R.xml.config))
        defaults["https_api"] = url ?: server.baseUrl()
        // Each test has a new Application in one JVM: the client singleton must read this one's
        // prefs and config, as it does in a fresh app process.
        val client = BelroNiaClient.getInstance()
        listOf("events", "preferenceUseCase", "remoteUseCase").forEach {
            BelroNiaClient::class.java.getDeclaredField(it).apply { isAccessible = true }.set(client, null)
        }
        // The app keeps the last non-blank https_api as its host, even if a later defaults load
        // (the app's own, at start) blanks the value.
        BelroNiaClient.SERVER = defaults["https_api"] as String
        val task = FirebaseRemoteConfig.getInstance().setDefaultsAsync(defaults)
        waitUntil { task.isComplete }
        return defaults["https_api"] as String
    }

    /** The stand-in's answer to an API call made with the session [token]. */
    fun api(token: String, method: String, path: String, body: String? = null): JSONObject {
        val c = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    private fun waitUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
    }
}
