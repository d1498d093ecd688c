package ru.daldevik.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/**
 * The start: MainActivity under Robolectric, on a copy of the folder named by -Ddiskview.files,
 * with media and all-files access granted. Prints the screen's text and writes a screenshot, then
 * taps each text of -Ddiskview.taps (separated by ';', "long:" for a long press) and does the same
 * after each ("type:LABEL=TEXT" fills a field). Screenshots go to -Ddiskview.out (target/start).
 * -Ddiskview.links=on starts the links server stand-in (stubs/links) and points the app at it;
 * -Ddiskview.updates=VERSION starts the update server stand-in (stubs/updates) offering that version.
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
        val out = File(System.getProperty("diskview.out") ?: "target/start").also { it.mkdirs() }
        // -Ddiskview.links=on: the links server stand-in (stubs/links) on this machine, for this run
        val links = if (System.getProperty("diskview.links") == "on") links.LinksServer(0, File(out, "links")).start() else null
        links?.let { Prefs(Host.app).webshareBase = it.base(); println("links server on ${it.base()}") }
        // -Ddiskview.updates=VERSION: the update server stand-in (stubs/updates) offers the build's own package as that version
        val updates = System.getProperty("diskview.updates")?.let { updates.UpdateServer(0, File("target/android/resources.ap_"), it.toInt(), "1.0.$it").start() }
        updates?.let { System.setProperty("diskview.update", it.latestUrl()); println("update server on ${it.latestUrl()}") }
        // the phone has been on for a while (Robolectric's clock starts at boot; the update check waits 30 s)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        var activity: MainActivity? = null
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        Host.waitScan(rule)
        show(activity!!, File(out, "00-home.png"))
        System.getProperty("diskview.taps").orEmpty().split(';').filter { it.isNotBlank() }.forEachIndexed { i, tap ->
            val long = tap.startsWith("long:")
            val text = tap.removePrefix("long:")
            println("== tap ${if (long) "long " else ""}«$text»")
            if (text.startsWith("type:")) {
                // type:LABEL=TEXT fills a field; TEXT "code:ADDRESS" is the code the links server "mailed"
                val (label, value) = text.removePrefix("type:").split('=', limit = 2)
                val typed = if (value.startsWith("code:")) links!!.codeFor(value.removePrefix("code:")) else value
                rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(typed)
            } else {
                // a text on the screen first (the topmost: dialogs and menus come last), else an icon's description
                val texts = rule.onAllNodes(hasText(text), useUnmergedTree = true)
                val count = texts.fetchSemanticsNodes().size
                val node = if (count > 0) texts[count - 1] else rule.onAllNodes(hasContentDescription(text), useUnmergedTree = true)[0]
                if (long) node.performTouchInput { longClick() } else node.performClick()
            }
            Host.settle(rule)
            show(activity!!, File(out, "%02d.png".format(i + 1)))
        }
        links?.stop()
        updates?.stop()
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
