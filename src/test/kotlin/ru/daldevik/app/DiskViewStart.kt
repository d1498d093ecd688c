package ru.daldevik.app

import android.app.DownloadManager
import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import ru.daldevik.app.scan.ScanBus
import ru.daldevik.app.scan.ScanWorker
import ru.daldevik.app.watch.Watcher

/**
 * The start: MainActivity under Robolectric, on a copy of the folder named by -Ddiskview.files,
 * with media and all-files access granted (-Ddiskview.access=media or none gives less). Prints the
 * screen's text and writes a screenshot, then taps each text of -Ddiskview.taps (separated by ';',
 * "long:" for a long press) and does the same after each ("type:LABEL=TEXT" fills a field, "back"
 * presses the phone's back button, "slide:N=VALUE" moves the N-th slider from the top, "allow"
 * agrees to the system's pending request, "add:PATH" copies a file of this machine into the
 * folder). After each it prints what the phone shows outside the app's window: the newest toast,
 * the app's notifications and the intents it handed to the system. Screenshots go to
 * -Ddiskview.out (target/start).
 * -Ddiskview.links=on starts the links server stand-in (stubs/links) and points the app at it;
 * -Ddiskview.updates=VERSION starts the update server stand-in (stubs/updates) offering that version.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiskViewStart {
    @get:Rule val rule = Host.composeRule()

    @Test
    fun start() {
        val access = System.getProperty("diskview.access") ?: "all"
        val root = Host.storage(allFiles = access == "all", media = access != "none")
        val folder = System.getProperty("diskview.files")?.takeIf { it.isNotBlank() }
            ?.let { File(it).copyRecursively(File(root, File(it).name)); File(root, File(it).name) } ?: root
        folder.walk().filter { it.isFile }.forEach(::readVideo)
        Host.serverSettings()
        val out = File(System.getProperty("diskview.out") ?: "target/start").also { it.mkdirs() }
        // -Ddiskview.links=on: the links server stand-in (stubs/links) on this machine, for this run
        val links = if (System.getProperty("diskview.links") == "on") links.LinksServer(0, File(out, "links")).start() else null
        links?.let { Prefs(Host.app).webshareBase = it.base(); println("links server on ${it.base()}") }
        // -Ddiskview.updates=VERSION: the update server stand-in (stubs/updates) offers the build's own package as that version
        val updates = System.getProperty("diskview.updates")?.let { updates.UpdateServer(0, File("target/android/resources.ap_"), it.toInt(), "1.0.$it").start() }
        updates?.let { System.setProperty("diskview.update", it.latestUrl()); println("update server on ${it.latestUrl()}") }
        // the installed app's signer, as the phone knows it
        shadowOf(Host.app.packageManager).getInternalMutablePackageInfo(Host.app.packageName).signatures = arrayOf(Host.signer)
        // the phone has been on for a while (Robolectric's clock starts at boot; the update check waits 30 s)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        var activity: MainActivity? = null
        val scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        quiet()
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
            } else if (text == "back") {
                activity!!.onBackPressedDispatcher.onBackPressed()
            } else if (text.startsWith("slide:")) {
                // slide:N=VALUE moves the N-th slider from the top of the screen to VALUE
                val (n, value) = text.removePrefix("slide:").split('=', limit = 2)
                val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                val order = sliders.fetchSemanticsNodes().withIndex().sortedBy { it.value.positionOnScreen.y }.map { it.index }
                sliders[order[n.toInt() - 1]].performSemanticsAction(SemanticsActions.SetProgress) { it(value.toFloat()) }
            } else if (text == "allow") {
                allow(activity!!, scenario)
            } else if (text.startsWith("add:")) {
                // a camera or a download puts a file into the folder; the media scanner tells MediaStore
                val file = File(text.removePrefix("add:")).copyTo(File(folder, File(text.removePrefix("add:")).name), overwrite = true)
                readVideo(file)
                Host.app.contentResolver.notifyChange(MediaStore.Files.getContentUri("external"), null)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Watcher.QUIET_MS))
            } else {
                // a text on the screen first (the topmost: dialogs and menus come last), else an icon's description
                val texts = rule.onAllNodes(hasText(text), useUnmergedTree = true)
                val count = texts.fetchSemanticsNodes().size
                val node = if (count > 0) texts[count - 1] else rule.onAllNodes(hasContentDescription(text), useUnmergedTree = true)[0]
                if (long) node.performTouchInput { longClick() } else node.performClick()
            }
            quiet()
            show(activity!!, File(out, "%02d.png".format(i + 1)))
        }
        links?.stop()
        updates?.stop()
    }

    /** Lets the screen settle and a scan that has started run to its end. */
    private fun quiet() {
        Host.settle(rule)
        val wm = WorkManager.getInstance(Host.app)
        Host.waitFor(rule, 120_000) {
            !ScanBus.state.value.running && wm.getWorkInfosForUniqueWork(ScanWorker.WORK_NAME).get().all { it.state.isFinished }
        }
        Host.settle(rule)
    }

    /**
     * The user agrees in the system's consent dialog, or in the system's screen the app opened for
     * a result (all-files access, or installing from this app), else in the permission dialog; the
     * phone then returns to the app.
     */
    private fun allow(activity: MainActivity, scenario: ActivityScenario<MainActivity>) {
        val screen = asked
        asked = null
        if (screen != null && screen.action?.startsWith("host.consent.") != true) {
            if (screen.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) shadowOf(Host.app.packageManager).setCanRequestPackageInstalls(true)
            else Host.setAllFiles(true)
            // the settings screen covered the app: it was stopped, gets the result and resumes
            scenario.moveToState(Lifecycle.State.CREATED)
            shadowOf(activity).receiveResult(screen, android.app.Activity.RESULT_OK, null)
            scenario.moveToState(Lifecycle.State.RESUMED)
        } else {
            // the consent dialog (delete, trash, write) or the permission dialog covered the app:
            // it was paused, gets the answer and resumes
            scenario.moveToState(Lifecycle.State.STARTED)
            if (screen != null) Host.answerConsent(activity, agree = true) else Host.answerPermissions(activity, grant = true)
            scenario.moveToState(Lifecycle.State.RESUMED)
        }
    }

    /** The system screen or consent dialog the app opened last for a result, until the user answers it. */
    private var asked: Intent? = null
    private var toasts = 0
    private var services = 0
    private val downloads = mutableSetOf<Long>()

    /** What the phone shows outside the app's window since the last look. */
    private fun outside() {
        // the app's notifications, as WorkManager hands them to its foreground service
        val started = shadowOf(Host.app).allStartedServices
        started.drop(services).mapNotNull { it.getParcelableExtra("KEY_NOTIFICATION", Notification::class.java) }.forEach { n ->
            println("notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                n.actions.orEmpty().joinToString("") { " [${it.title}]" })
        }
        services = started.size
        // the download manager: it fetches the address into the request's destination and says it is done
        val dm = shadowOf(Host.app.getSystemService(DownloadManager::class.java))
        for (id in 0L..dm.requestCount + 1L) {
            val request = dm.getRequest(id)?.let { shadowOf(it) } ?: continue
            if (!downloads.add(id)) continue
            println("download: ${request.uri} -> ${request.destination}")
            Host.finishDownload(id)
        }
        if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        // the intents the app handed to the system
        generateSequence { shadowOf(Host.app).nextStartedActivity }.forEach { intent ->
            println("intent: ${describe(intent)}")
            if (intent.action?.let { it.startsWith("android.settings.") || it.startsWith("host.consent.") } == true) asked = intent
        }
    }

    private fun describe(intent: Intent): String {
        val streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)?.size
            ?: intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let { 1 }
        return listOfNotNull(intent.action, intent.type, intent.dataString, streams?.let { "$it file(s)" },
            intent.getStringExtra(Intent.EXTRA_TEXT),
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { "{ ${describe(it)} }" }).joinToString("; ")
    }

    /**
     * The phone's media framework reads a video's header boxes (mvhd, and each track's tkhd, hdlr
     * and stts); the host's MediaMetadataRetriever is given what they say.
     */
    private fun readVideo(file: File) {
        if (file.extension.lowercase() !in listOf("mp4", "mov")) return
        var durationMs = 0L; var width = 0; var height = 0; var frames = 0L; var audio = false
        var handler = ""; var trackWidth = 0; var trackHeight = 0; var samples = 0L
        RandomAccessFile(file, "r").use { raf ->
            fun fourCc() = ByteArray(4).also { raf.readFully(it) }.toString(Charsets.ISO_8859_1)
            fun walk(from: Long, to: Long) {
                var at = from
                while (at + 8 <= to) {
                    raf.seek(at)
                    var size = raf.readInt().toLong() and 0xFFFFFFFFL
                    val type = fourCc()
                    var body = at + 8
                    if (size == 1L) { size = raf.readLong(); body += 8 } else if (size == 0L) size = to - at
                    when (type) {
                        "moov", "mdia", "minf", "stbl" -> walk(body, at + size)
                        "trak" -> {
                            handler = ""; samples = 0
                            walk(body, at + size)
                            if (handler == "vide") { width = trackWidth; height = trackHeight; frames = samples }
                            if (handler == "soun") audio = true
                        }
                        "mvhd" -> {
                            val version = raf.read()
                            raf.skipBytes(if (version == 1) 19 else 11)
                            val scale = raf.readInt()
                            durationMs = (if (version == 1) raf.readLong() else raf.readInt().toLong() and 0xFFFFFFFFL) * 1000 / scale
                        }
                        "tkhd" -> { raf.seek(at + size - 8); trackWidth = raf.readInt() ushr 16; trackHeight = raf.readInt() ushr 16 }
                        "hdlr" -> { raf.skipBytes(8); handler = fourCc() }
                        "stts" -> { raf.skipBytes(4); repeat(raf.readInt()) { samples += raf.readInt(); raf.skipBytes(4) } }
                    }
                    at += size
                }
            }
            walk(0, raf.length())
        }
        mapOf(
            MediaMetadataRetriever.METADATA_KEY_DURATION to "$durationMs",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "$width",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "$height",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT to "$frames",
            MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO to if (audio) "yes" else null,
        ).forEach { (key, value) -> if (value != null) ShadowMediaMetadataRetriever.addMetadata(file.path, key, value) }
        println("video ${file.name}: ${durationMs} ms, ${width}x$height, $frames frames${if (audio) ", audio" else ""}")
    }

    private fun show(activity: MainActivity, file: File) {
        println(Host.texts(rule).joinToString("\n"))
        outside()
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
