package com.belronia.android.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belronia.android.TestBackend
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app in its host, as `am start` would: Robolectric runs the real Application from the
 * manifest and the launcher activity (or the activity named by `-Dstart.activity`, with string
 * extras from `-Dstart.extras=key=value,key=value`), follows the activities it starts, then prints
 * the screen that shows with its visible texts and saves a PNG screenshot (`-Dstart.png`). The app
 * talks to the backend stand-in (stubs/backend), started in-process on a free local port, or to the
 * one at `backend=URL`.
 */
object Launcher {
    @JvmStatic
    fun main(args: Array<String>) {
        args.flatMap { it.split(' ') }.filter { it.contains('=') }.forEach {
            val (k, v) = it.split('=', limit = 2)
            System.setProperty("start.$k", v)
        }
        val result = JUnitCore.runClasses(StartRun::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartRun {
    @Test
    fun start() {
        val name = System.getProperty("start.activity", "com.belronia.android.ui.onboarding.StartupActivity")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<out Activity>
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        println("backend: " + TestBackend.pointApp(app, System.getProperty("start.backend")))
        val intent = Intent(app, cls)
        System.getProperty("start.extras")?.split(',')?.filter { it.contains('=') }?.forEach {
            val (k, v) = it.split('=', limit = 2)
            intent.putExtra(k, v)
        }
        var activity: Activity = Robolectric.buildActivity(cls, intent).setup().get()
        ShadowLooper.idleMainLooper()
        // Follow the screens the app opens by itself (a launcher that forwards, for example).
        repeat(5) {
            val next = shadowOf(activity).nextStartedActivity ?: return@repeat
            val nextCls = next.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
            if (nextCls == null || !Activity::class.java.isAssignableFrom(nextCls)) return@repeat
            println("started: ${nextCls.name}")
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(nextCls as Class<out Activity>, next).setup().get()
            ShadowLooper.idleMainLooper()
        }
        val root = activity.window.decorView
        println("screen: ${activity.javaClass.name}")
        texts(root).forEach { println("  text: $it") }
        val png = File(System.getProperty("start.png", "target/screenshots/start.png"))
        png.parentFile?.mkdirs()
        val w = root.width.takeIf { it > 0 } ?: 720
        val h = root.height.takeIf { it > 0 } ?: 1280
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
