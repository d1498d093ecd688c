/*
 * Runs a scan of a given root path as a WorkManager coroutine job, promoted to a foreground
 * dataSync service with an ongoing notification. start enqueues unique work named scan with
 * REPLACE, so a new request cancels any scan already running, and stop cancels it by the same
 * name. doWork reads root and volume from the input data and passes them, together with
 * Access.mode(), to Scanner, which polls isStopped. Progress reaches the UI through ScanBus, and
 * this class reads ScanBus again to refresh the notification text.
 */
package ru.daldevik.app.scan

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.daldevik.app.MainActivity
import ru.daldevik.app.files.Access

/**
 * Сканирование в фоне: CoroutineWorker в foreground (dataSync).
 * Прогресс — через ScanBus.
 */
class ScanWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val root = inputData.getString(KEY_ROOT).orEmpty()
        val volume = inputData.getString(KEY_VOLUME).orEmpty()
        // A blank or missing root fails at once, before any foreground notification is shown.
        if (root.isBlank()) return@withContext Result.failure()

        // Поднимаемся в foreground.
        try {
            setForeground(foregroundInfo("Поиск файлов…"))
        } catch (e: Exception) {
            // A failure to go foreground is only logged, so the scan still proceeds without the
            // notification.
            Log.w(TAG, "не удалось выйти на передний план: $e")
        }

        val mode = Access.mode()
        try {
            // сканер опрашивает isStopped, чтобы прерваться при отмене работы
            Scanner(applicationContext, root, volume, mode).run { isStopped }
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "сканирование упало", e)
            // Resets the published phase to IDLE so the UI does not keep showing a stale running
            // phase after a crash.
            ScanBus.publish(ScanProgress(ScanProgress.IDLE))
            Result.failure()
        }
    }

    /**
     * Builds the notification from the latest ScanBus text and falls back to the initial message
     * when the phase has no text (idle or done).
     */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        foregroundInfo(ScanBus.state.value.text.ifEmpty { "Поиск файлов…" })

    private fun foregroundInfo(text: String): ForegroundInfo {
        ensureChannel(applicationContext)
        val openApp = PendingIntent.getActivity(
            applicationContext, 0,
            Intent(applicationContext, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // The Stop action cancels this worker by its id; cancellation makes isStopped true, which
        // Scanner polls to abort.
        val cancel = WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)
        val notif = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle("ДискВью")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .setContentIntent(openApp)
            .addAction(0, "Остановить", cancel)
            .setProgress(0, 0, true)
            .build()
        // The fixed NOTIFICATION_ID means each call replaces the same notification instead of
        // adding another.
        return ForegroundInfo(
            NOTIFICATION_ID, notif,
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
    }

    companion object {
        private const val TAG = "DiskViewScan"
        const val WORK_NAME = "scan"
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "scan"
        private const val KEY_ROOT = "root"
        private const val KEY_VOLUME = "volume"

        fun start(ctx: Context, rootPath: String, volume: String) {
            val req = OneTimeWorkRequestBuilder<ScanWorker>()
                .setInputData(
                    workDataOf(KEY_ROOT to rootPath, KEY_VOLUME to volume)
                )
                .build()
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                WORK_NAME, ExistingWorkPolicy.REPLACE, req,
            )
        }

        fun stop(ctx: Context) {
            WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME)
        }

        fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            // Creation is skipped when the channel exists, so this is safe to call on every
            // foregroundInfo build; IMPORTANCE_LOW keeps it silent.
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Индексация", NotificationManager.IMPORTANCE_LOW)
                    .apply { description = "Прогресс поиска файлов" }
            )
        }
    }
}
