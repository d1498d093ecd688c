package ru.daldevik.app

import android.Manifest
import android.app.AppOpsManager
import android.app.DownloadManager
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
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
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.isRoot
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.foreground.SystemForegroundService
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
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
    /** The compose rule for the app's screens, which the app itself starts; they run on the main thread. */
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    fun composeRule() = createEmptyComposeRule(MainThreadDispatcher())

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Robolectric keeps the app's singletons between tests of one run; a new test is a new
     * process, so they are dropped.
     */
    fun freshProcess() {
        // the platform caches preferences per process, and a new test's data starts empty
        app.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE).edit().clear().commit()
        Db::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ScanBus.publish(ScanProgress())
        ShareBus.reset()
        Cities.reset()
        ThumbLoader::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(null, null)
        for (name in listOf("sDelegatedInstance", "sDefaultInstance"))
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Settings → Apps → Clear data: the index and the settings go, the storage stays. */
    fun clearAppData() {
        freshProcess()
        app.deleteDatabase("index.db")
        app.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE).edit().clear().commit()
        File(app.filesDir, "thumbs").deleteRecursively()
        startProviders()
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** The user starts the app. */
    fun launch(): MainActivity {
        var activity: MainActivity? = null
        scenarios += ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        return activity!!
    }

    /** The user leaves the app (end of a test). */
    fun closeAll() {
        scenarios.forEach { runCatching { it.close() } }
        scenarios.clear()
        // the process ends: its background work with it
        val wm = runCatching { WorkManager.getInstance(app) }.getOrNull() ?: return
        wm.cancelAllWork()
        val end = System.currentTimeMillis() + 10_000
        var quiet = 0
        while (System.currentTimeMillis() < end && quiet < 25) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            val busy = ScanBus.state.value.running ||
                wm.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().isNotEmpty()
            quiet = if (busy) 0 else quiet + 1
        }
    }

    /** The emulated primary storage, registered as a mounted volume. */
    fun storage(allFiles: Boolean = true, media: Boolean = true): File {
        freshProcess()
        val sm = shadowOf(app.getSystemService(StorageManager::class.java)!!) as ShadowStorageManager
        sm.resetStorageVolumeList()
        if (Environment.buildExternalStorageAppFilesDirs(app.packageName).isEmpty()) ShadowEnvironment.addExternalDir("emulated0")
        val dir = RuntimeEnvironment.getTempDirectory().create("storage").toFile()
        sm.addStorageVolume(StorageVolumeBuilder("emulated;0", dir, "Внутренняя память", UserHandle.of(0), Environment.MEDIA_MOUNTED)
            .setIsPrimary(true).setIsEmulated(true).setIsRemovable(false).build())
        // a phone with room to spare: about 12 GB free on the volume
        ShadowStatFs.registerStats(dir, 4_000_000, 3_000_000, 3_000_000)
        online()
        if (media) grantMedia()
        setAllFiles(allFiles)
        startProviders()
        HostMediaStore.install(dir)
        return dir
    }

    /** The system creates the manifest's startup provider (it initialises WorkManager). */
    fun startProviders() {
        if (runCatching { WorkManager.getInstance(app) }.isFailure)
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    /** The phone is on a working Wi-Fi network. */
    fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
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

    /**
     * The usual input: two days of camera photos from two cameras (two near Moscow), a
     * screenshot, a PDF, a hidden folder, a folder with .nomedia and an Archive folder.
     */
    fun sample(root: File) {
        jpeg(File(root, "DCIM/Camera/IMG_20240315_101500.jpg"), color = Color.RED, date = "2024:03:15 10:15:00",
            make = "Canon", model = "Canon EOS 5D", lat = 55.7560, lon = 37.6170)
        jpeg(File(root, "DCIM/Camera/IMG_20240315_103000.jpg"), color = Color.GREEN, date = "2024:03:15 10:30:00",
            make = "Canon", model = "Canon EOS 5D", lat = 55.7561, lon = 37.6175)
        jpeg(File(root, "DCIM/Camera/IMG_20240317_120000.jpg"), color = Color.BLUE, date = "2024:03:17 12:00:00",
            make = "samsung", model = "SM-G991B")
        jpeg(File(root, "DCIM/Camera/IMG_20240317_121500.jpg"), color = Color.YELLOW, date = "2024:03:17 12:15:00",
            make = "samsung", model = "SM-G991B")
        png(File(root, "Pictures/Screenshots/Screenshot_20240318_090000.png"))
        File(root, "Documents/report.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4 report") }
        jpeg(File(root, ".hidden/secret.jpg"), make = "Canon")
        File(root, "Private").mkdirs(); File(root, "Private/.nomedia").createNewFile()
        jpeg(File(root, "Private/p.jpg"), make = "Canon")
        jpeg(File(root, "Archive/IMG_20230101_100000.jpg"), color = Color.CYAN, date = "2023:01:01 10:00:00", make = "NIKON", model = "D90")
        jpeg(File(root, "Archive/IMG_20230101_100500.jpg"), color = Color.MAGENTA, date = "2023:01:01 10:05:00", make = "NIKON", model = "D90")
    }

    /** A photo of noise, which JPEG can't squeeze: about [w]×[h]×1.5 bytes. */
    fun bigJpeg(file: File, w: Int = 4200, h: Int = 2800): File {
        val rnd = java.util.Random(7)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val line = IntArray(w)
        for (y in 0 until h) { for (x in 0 until w) line[x] = rnd.nextInt() or 0xFF000000.toInt(); bmp.setPixels(line, 0, w, 0, y, w, 1) }
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_MAKE, "Canon"); saveAttributes() }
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
    fun waitFor(rule: ComposeTestRule?, timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            rule?.waitForIdle()
            if (System.getProperty("host.trace") != null) println("trace ${ScanBus.state.value} " + Db.get(app).r.rawQuery("SELECT (SELECT group_concat(path) FROM roots), (SELECT count(*) FROM files)", null).use { it.moveToFirst(); it.getString(0) + " " + it.getInt(1) } + " " + WorkManager.getInstance(app).getWorkInfosForUniqueWork("scan").get().map { it.state })
            if (done()) return
            Thread.sleep(20)
        }
        if (rule != null) println("timed out on: " + texts(rule))
        error("timed out")
    }

    /** The system's permission dialog, answered. */
    fun answerPermissions(activity: android.app.Activity, grant: Boolean) {
        val req = shadowOf(activity).lastRequestedPermission
        if (grant) grantMedia()
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { result })
    }

    /** The system screen the app started for a result (all-files settings), closed. */
    fun answerActivity(activity: android.app.Activity, resultCode: Int = android.app.Activity.RESULT_OK): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, null)
        return started.intent
    }

    /** The system's consent dialog (delete, trash, write), answered; agreeing carries it out. */
    fun answerConsent(activity: android.app.Activity, agree: Boolean) {
        val req = shadowOf(activity).lastIntentSenderRequest
        if (agree) HostMediaStore.carryOut()
        shadowOf(activity).callOnActivityResult(req.requestCode,
            if (agree) android.app.Activity.RESULT_OK else android.app.Activity.RESULT_CANCELED, null)
    }

    /**
     * The system side of a foreground worker's notification: runs WorkManager's foreground
     * service for the start request, then taps the named action and delivers it to the service.
     */
    fun tapNotificationAction(title: String) {
        var start: Intent? = null
        waitFor(null) { start = generateSequence { shadowOf(app).nextStartedService }.lastOrNull { it.component?.className == SystemForegroundService::class.java.name }; start != null }
        val service = Robolectric.buildService(SystemForegroundService::class.java, start).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        notification.actions.first { it.title == title }.actionIntent.send()
        val cancel = shadowOf(app).nextStartedService
        Robolectric.buildService(SystemForegroundService::class.java, cancel).create().startCommand(0, 2)
    }

    /**
     * Opens the viewer's menu. Its overlay hides itself after a while, so the test clock is held
     * still while a tap on the photo brings it back.
     */
    fun viewerMenu(rule: ComposeTestRule) {
        rule.mainClock.autoAdvance = false
        if (rule.onAllNodes(hasContentDescription("Действия")).fetchSemanticsNodes().isEmpty()) {
            rule.onAllNodes(hasContentDescription(".jpg", substring = true)).onFirst().performTouchInput { click() }
            frames(rule)
        }
        rule.onNode(hasContentDescription("Действия")).performClick()
        frames(rule)
        rule.mainClock.autoAdvance = true
    }

    /** About a second of frames on a test clock run by hand, with the main looper kept going. */
    fun frames(rule: ComposeTestRule) =
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeBy(50); Thread.sleep(10) }

    /** Lets the screen and background work settle after an action. */
    fun settle(rule: ComposeTestRule) {
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle(); Thread.sleep(50) }
    }

    /** The signer of the installed app and of the update archives, as the phone's package manager knows them. */
    val signer = Signature(byteArrayOf(1, 2, 3, 4))

    /** The phone's DownloadManager fetches download [id] and says it is done; the package manager reads the APK as [pkg]. */
    fun finishDownload(id: Long, pkg: String = app.packageName): File {
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id))
        val file = File(request.destination.path!!)
        file.writeBytes(URL(request.uri.toString()).readBytes())
        request.status = DownloadManager.STATUS_SUCCESSFUL
        shadowOf(app.packageManager).setPackageArchiveInfo(file.path, PackageInfo().apply { packageName = pkg; signatures = arrayOf(signer) })
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        return file
    }

    /** Points the app's server settings at this machine when a run names them. */
    fun serverSettings() {
        val sp = app.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE).edit()
        System.getProperty("diskview.webshare")?.let { sp.putString("webshare/base", it) }
        sp.commit()
    }

    /** Waits until a node with [text] is on the screen (the index loads in the background). */
    fun waitText(rule: ComposeTestRule, text: String) = try {
        waitFor(rule, 10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: IllegalStateException) {
        throw AssertionError("no «$text» on the screen: ${texts(rule)}")
    }

    /** Waits for a scan to finish and the tree to be drawn again. */
    fun waitScan(rule: ComposeTestRule) {
        waitFor(rule) { ScanBus.state.value.phase == "done" }
        settle(rule)
    }

    /** Runs [action], which starts a scan, and waits for that scan and the redrawn tree. */
    fun scanAfter(rule: ComposeTestRule, action: () -> Unit) {
        ScanBus.publish(ScanProgress())
        action()
        waitScan(rule)
    }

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
