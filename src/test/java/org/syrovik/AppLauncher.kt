/*
 * The start: launches an activity of the app under Robolectric, prints the texts it shows and writes
 * a screenshot. By default the launcher activity; -Dstart.activity=<class> with
 * -Dstart.extras=name=value,name:int=3 opens another. -Dstart.png=<file> names the screenshot.
 * Run through ./start (see README), or from a test class path with `java ... org.syrovik.AppLauncher`.
 */
package org.syrovik

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Shows the app's screen on a fixed 411x891dp xxhdpi display with native graphics, so real pixels
 * are drawn. start() picks the activity and extras, builds the activity and idles the main looper
 * before reading anything. printViews walks the decor view tree depth-first. main runs the class
 * through JUnitCore and turns the result into the process exit code.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // A blank start.activity counts as unset; the fallback `!!` fails the run if the package
        // has no launcher intent.
        val intent = System.getProperty("start.activity")?.takeIf { it.isNotBlank() }
            ?.let { Intent().setClassName(context, it) }
            ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // Entries without '=' are dropped, and each value is split only at its first '=', so
        // "url=a=b" gives the value "a=b". "page:int=3" stores the Int 3 under "page", and toInt
        // throws on a non-number.
        System.getProperty("start.extras")?.split(',')?.filter { it.contains('=') }?.forEach { extra ->
            val (key, value) = extra.split('=', limit = 2)
            if (key.endsWith(":int")) intent.putExtra(key.removeSuffix(":int"), value.toInt()) else intent.putExtra(key, value)
        }
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are read.
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activity.javaClass.name}")
        printViews(activity.window.decorView, 0)
        val root = activity.window.decorView
        // A zero-size decor view would make createBitmap throw, so each side is at least one
        // pixel.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("start.png") ?: "target/screenshot.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: $png")
    }

    private fun printViews(view: View, depth: Int) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // An id with no resource entry name makes getResourceEntryName throw, and runCatching
        // turns that into null.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = when (view) {
            is EditText -> view.text.toString().ifEmpty { view.hint?.let { "($it)" } ?: "" }
            is TextView -> view.text.toString()
            else -> ""
        }
        // Only views with an id or a text are printed, indented two spaces per level.
        if (id != null || text.isNotEmpty()) println("  ".repeat(depth) + "${view.javaClass.simpleName} ${id ?: ""} $text".trimEnd())
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), depth + 1)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            exitProcess(if (JUnitCore.runClasses(AppLauncher::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
