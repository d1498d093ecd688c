package ru.daldevik.app.watch

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import java.io.File
import ru.daldevik.app.files.Mode

/**
 * Изменения на диске → вызов onChange через дебаунс [QUIET_MS].
 *
 * Два источника:
 * • MediaStore (всегда);
 * • «горячие» папки ([HOT_DIRS]) через [FileObserver] — только в режиме «Все файлы».
 *   Следим только за самими папками, без обхода вглубь.
 */
class Watcher(private val ctx: Context, private val onChange: () -> Unit) {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable instance lets removeCallbacks cancel the pending call.
     */
    private val fire = Runnable { onChange() }
    private var registered = false
    private val fileObservers = mutableListOf<FileObserver>()

    private val observer = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            // Свои же (служебные) изменения не учитываем.
            if (uri != null && isOurs(uri.toString())) return
            schedule()
        }
    }

    fun start(rootPath: String, mode: Mode) {
        if (registered) return
        try {
            // True covers descendant URIs, so changes to single items under the files collection
            // also notify.
            ctx.contentResolver.registerContentObserver(
                MediaStore.Files.getContentUri("external"), true, observer
            )
            registered = true
        } catch (e: Exception) {
            Log.w(TAG, "не удалось подписаться на MediaStore: $e")
        }
        // File observers start even if the MediaStore subscription failed.
        if (mode == Mode.ALL_FILES) startFileObservers(rootPath)
    }

    fun stop() {
        // Drops a pending debounced call so onChange is not fired after stop.
        handler.removeCallbacksAndMessages(null)
        if (registered) {
            try {
                ctx.contentResolver.unregisterContentObserver(observer)
            } catch (_: Exception) {
            }
            registered = false
        }
        // runCatching lets every observer get stopped even if one throws; clearing lets the next
        // start begin empty.
        fileObservers.forEach { runCatching { it.stopWatching() } }
        fileObservers.clear()
    }

    /** Вотчеры на горячие папки (существующие); несуществующие пропускаем, это не сбой. */
    private fun startFileObservers(rootPath: String) {
        for (rel in HOT_DIRS) {
            val dir = File(rootPath, rel)
            if (!dir.isDirectory) continue
            val fo = object : FileObserver(
                dir,
                FileObserver.CREATE or FileObserver.DELETE or
                    FileObserver.MOVED_FROM or FileObserver.MOVED_TO
            ) {
                override fun onEvent(event: Int, path: String?) {
                    if (path != null && isOurs(path)) return
                    // FileObserver events arrive on their own thread; posting keeps scheduling on
                    // the main looper.
                    handler.post { schedule() }
                }
            }
            // Вотчеры, которые не удалось запустить, пропускаем.
            if (runCatching { fo.startWatching() }.isSuccess) fileObservers += fo
        }
    }

    /**
     * Each event restarts the timer: events at 0, 1.5 and 3 s give one onChange at 5 s.
     */
    private fun schedule() {
        handler.removeCallbacks(fire)
        handler.postDelayed(fire, QUIET_MS)
    }

    /** Своё (служебное), не стоит считать изменением. */
    private fun isOurs(path: String): Boolean =
        path.contains("/.diskview/") || path.endsWith("/.diskview") || path.contains(ctx.packageName)

    companion object {
        private const val TAG = "DiskViewWatch"

        /** Дебаунс событий, мс. */
        const val QUIET_MS = 2000L

        /**
         * Папки со «свежим» контентом в режиме «Все файлы» (пути относительно корня).
         * Следим только за самой папкой, не за деревом.
         */
        val HOT_DIRS = listOf(
            "DCIM/Camera", "Pictures", "Pictures/Screenshots",
            "Download", "Movies", "Documents",
        )
    }
}
