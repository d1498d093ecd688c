package ru.daldevik.app

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.os.storage.StorageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.isRoot
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import java.io.File
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStorageManager
import org.robolectric.shadows.StorageVolumeBuilder
import ru.daldevik.app.data.Db
import ru.daldevik.app.index.Cities
import ru.daldevik.app.scan.ScanBus
import ru.daldevik.app.scan.ScanProgress
import ru.daldevik.app.share.ShareBus
import ru.daldevik.app.thumbs.ThumbLoader

/**
 * The host's part of a phone that Robolectric lacks, for tests and the start: a mounted primary
 * storage volume, granted media permissions and all-files access, and real image files in it.
 */
object Host {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Robolectric keeps the app's singletons between tests of one run; a new test is a new
     * process, so they are dropped.
     */
    fun freshProcess() {
        Db::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ScanBus.publish(ScanProgress())
        ShareBus.reset()
        Cities.reset()
        ThumbLoader::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(null, null)
    }

    /** The emulated primary storage, registered as a mounted volume. */
    fun storage(allFiles: Boolean = true, media: Boolean = true): File {
        freshProcess()
        val sm = app.getSystemService(StorageManager::class.java)!!
        val dir = sm.storageVolumes.firstOrNull()?.directory ?: ShadowEnvironment.addExternalDir("emulated0").also {
            val volume = StorageVolumeBuilder("emulated;0", it, "Внутренняя память", UserHandle.of(0), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).setIsRemovable(false).build()
            (shadowOf(sm) as ShadowStorageManager).addStorageVolume(volume)
        }
        if (media) grantMedia()
        setAllFiles(allFiles)
        startProviders()
        return dir
    }

    /** The system creates the manifest's startup provider (it initialises WorkManager). */
    fun startProviders() {
        if (runCatching { WorkManager.getInstance(app) }.isFailure)
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    fun grantMedia() = shadowOf(app).grantPermissions(
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.ACCESS_MEDIA_LOCATION,
    )

    /** The system's all-files switch for this app. */
    fun setAllFiles(on: Boolean) {
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        val ops = app.getSystemService(AppOpsManager::class.java)!!
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName,
            if (on) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
    }

    /** A real JPEG (native graphics) with the EXIF tags given. */
    fun jpeg(
        file: File, w: Int = 64, h: Int = 48, color: Int = Color.RED,
        date: String? = null, make: String? = null, model: String? = null,
        lat: Double? = null, lon: Double? = null, orientation: Int? = null,
    ): File {
        file.parentFile?.mkdirs()
        file.outputStream().use { picture(w, h, color).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        if (date != null || make != null || model != null || lat != null || orientation != null) {
            val exif = ExifInterface(file)
            date?.let { exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, it) }
            make?.let { exif.setAttribute(ExifInterface.TAG_MAKE, it) }
            model?.let { exif.setAttribute(ExifInterface.TAG_MODEL, it) }
            if (lat != null && lon != null) exif.setLatLong(lat, lon)
            orientation?.let { exif.setAttribute(ExifInterface.TAG_ORIENTATION, it.toString()) }
            exif.saveAttributes()
        }
        return file
    }

    fun png(file: File, w: Int = 64, h: Int = 48, color: Int = Color.BLUE): File {
        file.parentFile?.mkdirs()
        file.outputStream().use { picture(w, h, color).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Two colours split diagonally, so that pictures differ in shape as well as colour. */
    fun picture(w: Int, h: Int, color: Int): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(color)
        val p = android.graphics.Paint().apply { this.color = Color.WHITE }
        c.drawRect(0f, 0f, w / 2f, h / 3f, p)
        return bmp
    }

    /** Runs the main looper and waits (for background workers) until [done] holds. */
    fun waitFor(rule: ComposeTestRule, timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
            if (done()) return
            Thread.sleep(20)
        }
        error("timed out")
    }

    /** Lets the screen and background work settle after an action. */
    fun settle(rule: ComposeTestRule) {
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle(); Thread.sleep(50) }
    }

    /** Points the app's server settings at this machine when a run names them. */
    fun serverSettings() {
        val sp = app.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE).edit()
        System.getProperty("diskview.webshare")?.let { sp.putString("webshare/base", it) }
        sp.commit()
    }

    /** Waits for a scan to finish and the tree to be drawn again. */
    fun waitScan(rule: ComposeTestRule) = waitFor(rule) { ScanBus.state.value.phase == "done" }

    /** Every text on the screen, windows of dialogs and menus included. */
    fun texts(rule: ComposeTestRule): List<String> =
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) }.orEmpty() +
                    n.children.flatMap { walk(it) }
            walk(root)
        }
}
