package ru.daldevik.app.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import kotlin.concurrent.thread

/**
 * In-app self-updater.
 *
 * Flow, all inside the app:
 *   checkAndOffer() → fetch latest (Updater, OkHttp) → if newer, call onOffer()
 *     → host shows dialog → start(latest) → we download the APK with the system
 *       DownloadManager → on complete we hand the file to the system installer
 *       via ACTION_VIEW with a FileProvider content:// Uri.
 *
 * If this app may not install packages yet, we open the system settings screen
 * for "install unknown apps" via registerForActivityResult and resume the
 * download on return once the permission is granted.
 */
class UpdateController(
    private val activity: ComponentActivity,
    private val onOffer: (Updater.Latest) -> Unit,
) {

    /**
     * Set once an offer reaches the host; after that only a forced check probes again.
     */
    private var offered = false
    private var lastCheckElapsed = 0L
    private var downloadId = -1L
    private var receiverRegistered = false
    /**
     * Holds the release while the user is in the settings screen, so the launcher callback can
     * resume it.
     */
    private var pending: Updater.Latest? = null

    companion object {
        private const val TAG = "DiskViewUpdate"
        private const val APK_NAME = "diskview-update.apk"
        private const val THROTTLE_MS = 30_000L // don't re-probe more than once / 30 s
    }

    /** Settings-return flow for "allow installing from this app". */
    private val installPermLauncher =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Returning from settings with nothing pending does nothing.
            val p = pending ?: return@registerForActivityResult
            if (canInstallUnknown()) {
                download(p)
            } else {
                toast("Без разрешения на установку обновление не поставится")
            }
        }

    /**
     * Probe for a newer version.
     *
     * - [force]: always answers — either the update dialog via [onOffer] or an
     *   explicit "установлена последняя версия". No offered gate, no throttle.
     * - default: skipped once an update was offered, and not run more often
     *   than [THROTTLE_MS]; stays silent when nothing is new.
     */
    fun checkAndOffer(force: Boolean = false) {
        if (offered && !force) return
        if (!force && SystemClock.elapsedRealtime() - lastCheckElapsed < THROTTLE_MS) return
        // Stamped before the fetch, so a slow or failed probe also counts against the 30 s
        // throttle.
        lastCheckElapsed = SystemClock.elapsedRealtime()

        // The network call must stay off the main thread; the result comes back through
        // runOnUiThread.
        thread {
            val latest = Updater.fetchNewer()
            activity.runOnUiThread {
                // Drop the result if the activity went away while the request ran.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                if (latest == null) {
                    if (force) toast("Установлена последняя версия")
                    return@runOnUiThread
                }
                // Set only when an update is found, so silent checks keep retrying once the
                // throttle allows.
                offered = true
                onOffer(latest)
            }
        }
    }

    /** Downloads and installs [latest], asking for the install permission first if needed. */
    fun start(latest: Updater.Latest) {
        if (canInstallUnknown()) {
            download(latest)
        } else {
            pending = latest
            requestInstallPermission()
        }
    }

    /**
     * This reflects the per-app "install unknown apps" toggle in system settings.
     */
    private fun canInstallUnknown(): Boolean = activity.packageManager.canRequestPackageInstalls()

    private fun requestInstallPermission() {
        // Tell the user what to do before bouncing them to the system screen.
        toast("Разрешите установку из этого приложения и вернитесь назад")
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.packageName),
        )
        // Either way, the result callback checks the permission again, so the user may simply come
        // back.
        try {
            installPermLauncher.launch(intent)
        } catch (e: Exception) {
            // Package-scoped intent failed — open the generic list.
            installPermLauncher.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
        }
    }

    private fun download(latest: Updater.Latest) {
        val dest = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // Removes an earlier copy so the new download lands under APK_NAME, the name installApk
        // looks for.
        File(dest, APK_NAME).delete()

        val req = DownloadManager.Request(Uri.parse(latest.apkUrl)).apply {
            setTitle("ДискВью")
            setDescription("Загрузка версии ${latest.versionName}")
            setMimeType("application/vnd.android.package-archive")
            setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE,
            )
            setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, APK_NAME)
        }
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Registered before enqueue, so a fast completion broadcast is not missed.
        registerReceiver()
        downloadId = dm.enqueue(req)
        toast("Загрузка обновления начата")
    }

    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            // ACTION_DOWNLOAD_COMPLETE fires for every finished download, so only the one enqueued
            // here is handled.
            if (id != downloadId) return
            // One-shot: unregistering first means a repeated broadcast cannot launch the installer
            // twice.
            unregisterReceiver()
            if (downloadSucceeded(id)) installApk() else toast("Не удалось скачать обновление")
        }
    }

    private fun downloadSucceeded(id: Long): Boolean {
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // A null cursor or no row for the id falls through to true; the existence and package
        // checks in installApk then decide.
        dm.query(DownloadManager.Query().setFilterById(id))?.use { c ->
            if (c.moveToFirst()) {
                val status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    Log.w(TAG, "download status=$status")
                    return false
                }
            }
        }
        return true
    }

    private fun installApk() {
        val apk = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_NAME)
        if (!apk.exists()) {
            toast("Не удалось скачать обновление")
            return
        }
        // Only an APK with this package name and the same signer set is handed on; any other file
        // is deleted.
        if (!isUpdateOfThisApp(apk)) {
            Log.w(TAG, "downloaded package does not match this app")
            apk.delete()
            toast("Не удалось скачать обновление")
            return
        }
        // The authority must match the FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apk,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "install intent failed: $e")
            toast("Не удалось запустить установку")
        }
    }

    /** True if [apk] carries this app's package name and the same signing certificates. */
    private fun isUpdateOfThisApp(apk: File): Boolean = try {
        val pm = activity.packageManager
        @Suppress("DEPRECATION")
        val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        val archiveSigs = archive?.signatures?.toSet().orEmpty()
        @Suppress("DEPRECATION")
        val installedSigs = installed.signatures?.toSet().orEmpty()
        // An empty signer set never matches, even when both sides are empty.
        archive != null &&
            archive.packageName == activity.packageName &&
            archiveSigs.isNotEmpty() &&
            archiveSigs == installedSigs
    } catch (e: Exception) {
        Log.w(TAG, "package check failed: $e")
        false
    }

    private fun registerReceiver() {
        if (receiverRegistered) return
        // Exported because the completion broadcast is sent by the system download service from
        // another process.
        ContextCompat.registerReceiver(
            activity,
            downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED,
        )
        receiverRegistered = true
    }

    private fun unregisterReceiver() {
        if (!receiverRegistered) return
        // Errors are swallowed so that both release() and onReceive can call this safely more than
        // once.
        try { activity.unregisterReceiver(downloadReceiver) } catch (_: Exception) {}
        receiverRegistered = false
    }

    private fun toast(text: String) =
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()

    /** Drops the download receiver if it is still registered. */
    fun release() = unregisterReceiver()
}
