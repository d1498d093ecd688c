package ru.daldevik.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity under Robolectric, on a copy of the folder named by -Ddiskview.files,
 * with media and all-files access granted. Prints the screen's text and writes a screenshot, then
 * taps each text of -Ddiskview.taps (separated by ';', "long:" for a long press) and does the same
 * after each. Screenshots go to -Ddiskview.out (target/start).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiskViewStart {
    @get:Rule val rule = Host.composeRule()

    @Test
    fun start() {
        val root = Host.storage()
        System.getProperty("diskview.files")?.takeIf { it.isNotBlank() }?.let { File(it).copyRecursively(File(root, File(it).name)) }
        Host.serverSettings()
        var activity: MainActivity? = null
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        Host.waitScan(rule)
        val out = File(System.getProperty("diskview.out") ?: "target/start").also { it.mkdirs() }
        show(activity!!, File(out, "00-home.png"))
        System.getProperty("diskview.taps").orEmpty().split(';').filter { it.isNotBlank() }.forEachIndexed { i, tap ->
            val long = tap.startsWith("long:")
            val text = tap.removePrefix("long:")
            println("== tap ${if (long) "long " else ""}«$text»")
            val node = rule.onAllNodes(hasText(text) or hasContentDescription(text), useUnmergedTree = true)[0]
            if (long) node.performTouchInput { longClick() } else node.performClick()
            Host.settle(rule)
            show(activity!!, File(out, "%02d.png".format(i + 1)))
        }
    }

    private fun show(activity: MainActivity, file: File) {
        println(Host.texts(rule).joinToString("\n"))
        val root = activity.window.decorView.rootView
        shot(root.width, root.height).let { b -> file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        println("screenshot -> $file")
    }

    /** Every window (activity, dialogs, menus) drawn at its place onto one screen-sized picture. */
    @Suppress("UNCHECKED_CAST")
    private fun shot(w: Int, h: Int): Bitmap {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val wmg = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg) as List<View>
        val params = global.getDeclaredField("mParams").apply { isAccessible = true }.get(wmg) as List<WindowManager.LayoutParams>
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        views.forEachIndexed { i, v ->
            if (v.width == 0 || v.visibility != View.VISIBLE) return@forEachIndexed
            val lp = params.getOrNull(i)
            if (lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0)
                canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            val at = IntArray(2).also { v.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            v.draw(canvas)
            canvas.restore()
        }
        return out
    }
}
