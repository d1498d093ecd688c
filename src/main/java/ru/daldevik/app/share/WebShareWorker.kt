/*
 * Sends a set of saved files to the web share server as one album, as a background job with a
 * foreground notification. doWork loads the file records, shrinks large photos when asked,
 * registers the install, then creates a new album or continues a favourite's saved one. It uploads
 * only the byte ranges the server lists, completes the album and stores it in the local database.
 * Each stage is published to ShareBus as a ShareProgress phase ("prepare", "send", "done",
 * "failed"), and the notification text is read back from that bus. start and stop manage the job
 * under a single unique work name, and isStopped is checked between stages to end the job early.
 */
package ru.daldevik.app.share

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ru.daldevik.app.MainActivity
import ru.daldevik.app.Prefs
import ru.daldevik.app.data.Db
import ru.daldevik.app.data.filesByIds
import ru.daldevik.app.data.saveWebAlbum
import ru.daldevik.app.data.webAlbumForFav
import ru.daldevik.app.files.Sharing
import ru.daldevik.app.files.WebShare
import ru.daldevik.app.net.NeedLogin
import ru.daldevik.app.net.ShareApi
import ru.daldevik.app.net.ShareError
import ru.daldevik.app.net.UploadStep

/**
 * Отправка альбома на вебшару в фоновой работе с уведомлением переднего плана.
 */
class WebShareWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * Lazy, so Prefs is built on first use inside doWork, which runs on the IO dispatcher.
     */
    private val prefs by lazy { Prefs(applicationContext) }
    private val db by lazy { Db.get(applicationContext) }

    /**
     * Every path returns a Result: success carries the album URL under KEY_URL, and every error
     * becomes failure.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ids = inputData.getLongArray(KEY_IDS)?.toList() ?: emptyList()
        // With no ids there is nothing to send, so the job fails before it shows a notification or
        // publishes anything.
        if (ids.isEmpty()) return@withContext Result.failure()

        try {
            // Уведомление с кнопкой «Остановить» в шторке.
            try {
                setForeground(foregroundInfo("Готовим файлы…"))
            } catch (e: Exception) {
                // Не валим работу, если выйти на передний план не удалось.
                Log.w(TAG, "не удалось выйти на передний план: $e")
            }

            // If none of the ids match stored files, the ShareError branch publishes "failed" with
            // this message.
            val files = db.filesByIds(ids, sort = "date_desc")
            if (files.isEmpty()) throw ShareError("Файлы не найдены.")

            val shrink = inputData.getBoolean(KEY_SHRINK, true)

            fun preparing(text: String) = ShareBus.publish(ShareProgress("prepare", note = text))

            // Only paths that Sharing.classify puts in bigPhotos are shrunk. An empty set later
            // marks the album quality as "original".
            val shrinkPaths = if (shrink) Sharing.classify(files, prefs).let { cl -> cl.bigPhotos.map { it.path }.toSet() }
                             else emptySet()
            ShareBus.publish(ShareProgress("prepare"))
            val items = WebShare.prepare(
                applicationContext, files, shrinkPaths, prefs.shareLongSide,
                onStep = { i, total -> preparing("Готовим файлы: $i из $total") },
                isCancelled = { isStopped },
            )

            // When ensureRegistered returns true, the new install id and token are saved so later
            // runs reuse them.
            val api = ShareApi(prefs.webshareBase, prefs.webshareInstall, prefs.webshareToken)
            if (api.ensureRegistered()) {
                prefs.webshareInstall = api.installId
                prefs.webshareToken = api.token
            }
            // This cancellation check runs after preparing and registering but before anything is
            // created on the server.
            if (isStopped) throw ShareError("отменено")

            // Для фаворита с уже сохранённым альбомом продолжаем этот альбом.
            val favName = inputData.getString(KEY_FAV).orEmpty()
            // A blank favName means a plain selection, so no saved album is looked up.
            val existing = if (favName.isBlank()) null else db.webAlbumForFav(favName)
            // An existing album is synced with its stored code and admin key. Otherwise a new
            // album is created from the input title.
            val created = if (existing != null) {
                api.syncAlbum(existing.code, existing.adminKey, items)
            } else {
                api.createAlbum(
                    items = items,
                    title = inputData.getString(KEY_TITLE).orEmpty(),
                    quality = if (shrinkPaths.isEmpty()) "original" else "shrink",
                    source = if (favName.isBlank()) "selection" else "fav",
                    favKey = favName,
                )
            }

            // Missing fields in the reply fall back to the existing album's values. For a new
            // album they can end up empty.
            val code = created.optString("code").ifBlank { existing?.code.orEmpty() }
            val adminKey = created.optString("admin_key").ifBlank { existing?.adminKey.orEmpty() }

            // Сервер говорит, какие файлы и с какого байта дослать.
            val steps = readUploadSteps(created)
            // Server steps name files by sha1. associateBy keeps the last item for a repeated
            // hash.
            val byHash = items.associateBy { it.sha1 }
            // Only the bytes still to send are counted. For example, size 1000 and offset 400
            // gives 600, and an offset past the size counts 0 instead of a negative number.
            val total = steps.sumOf { (it.size - it.offset).coerceAtLeast(0L) }
            var done = 0L
            ShareBus.publish(ShareProgress("send", 0L, total))

            for (step in steps) {
                // Checked before each file. Cancelling in the middle of a file goes through the
                // isCancelled lambda passed to uploadFile.
                if (isStopped) throw ShareError("отменено")
                val item = byHash[step.sha1]
                    ?: throw ShareError("Сервер спросил файл, которого мы не предлагали.")
                // The upload resumes at step.offset. Each count reported to onChunk is added to
                // done, so progress runs across all files against one total.
                api.uploadFile(
                    code, step.fileId, File(item.path), item.size, step.offset,
                    onChunk = { sent ->
                        done += sent
                        ShareBus.publish(ShareProgress("send", done, total, item.title))
                    },
                    isCancelled = { isStopped },
                )
            }

            // The URL from completion is preferred, with the URL from the create or sync reply as
            // the fallback.
            val result = api.complete(code)
            val url = result.optString("url").ifBlank { created.optString("url") }
            val title = inputData.getString(KEY_TITLE).orEmpty()
            // A zero or missing expires_ts is stored as null.
            val expires = result.optLong("expires_ts").takeIf { it > 0 }
            val nFiles = result.optInt("files")
            val nBytes = result.optLong("bytes")

            // Records the album together with origin, sha1 and size of every prepared item,
            // whether or not it was uploaded this run.
            db.saveWebAlbum(
                code, adminKey, url, title, favName, expires, nFiles, nBytes,
                items.map { Triple(it.origin, it.sha1, it.size) },
            )

            ShareBus.publish(ShareProgress("done", total, total, url = url, code = code))
            Result.success(workDataOf(KEY_URL to url))

        } catch (e: NeedLogin) {
            // A login problem publishes a failure with an empty message and the needLogin flag,
            // and nothing is logged.
            ShareBus.publish(ShareProgress("failed", error = "", needLogin = true))
            Result.failure()
        } catch (e: ShareError) {
            failed(e.message.orEmpty())
        } catch (e: Exception) {
            Log.e(TAG, "отправка ссылки упала", e)
            failed(e.message ?: "Не удалось отправить.")
        }
    }

    // «Отменено» — это не ошибка, просто убираем полоску.
    private fun failed(message: String): Result {
        // Checking isStopped as well covers errors with other messages that are thrown after a
        // stop. In both cases the bus is reset rather than showing an error.
        if (message == "отменено" || isStopped) {
            ShareBus.reset()
            return Result.failure()
        }
        ShareBus.publish(ShareProgress("failed", error = message))
        return Result.failure()
    }

    // Шаги загрузки приходят в массиве `upload` ответа сервера.
    private fun readUploadSteps(created: JSONObject): List<UploadStep> {
        // Without an "upload" array there are no steps, so the job goes straight to completion.
        val arr = created.optJSONArray("upload") ?: return emptyList()
        val out = ArrayList<UploadStep>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped. Missing fields default to 0 or an empty
            // string.
            val a = arr.optJSONObject(i) ?: continue
            out += UploadStep(
                a.optLong("file_id"), a.optString("sha1"), a.optString("name"),
                a.optLong("size"), a.optLong("offset"),
            )
        }
        return out
    }

    /**
     * Uses the current bus text so the notification matches the latest stage, or a generic text
     * when that text is empty.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        foregroundInfo(ShareBus.state.value.text.ifEmpty { "Отправляем…" })

    private fun foregroundInfo(text: String): ForegroundInfo {
        ensureChannel(applicationContext)
        // Tapping the notification opens MainActivity.
        val tap = PendingIntent.getActivity(
            applicationContext, 0,
            Intent(applicationContext, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Cancels this work by its id and is wired to the "Остановить" action below.
        val cancel = WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle("ДискВью")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(true)
            .setContentIntent(tap)
            .addAction(0, "Остановить", cancel)
            .setProgress(0, 0, true)
            .build()
        // The same NOTIFICATION_ID is used every time, so each call updates one notification
        // instead of adding another.
        return ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    companion object {
        const val CHANNEL_ID = "webshare"
        const val NOTIFICATION_ID = 1002
        /**
         * Shared by start and stop, so at most one send chain is managed under this name.
         */
        const val WORK_NAME = "webshare"
        const val KEY_URL = "url"

        private const val TAG = "DiskViewWebShare"

        private const val KEY_IDS = "ids"
        private const val KEY_TITLE = "title"
        private const val KEY_SHRINK = "shrink"
        private const val KEY_FAV = "fav"

        /** Поставить отправку. [favName] — имя фаворита, пустое = это подборка. */
        fun start(ctx: Context, ids: List<Long>, title: String, shrink: Boolean, favName: String = "", wifiOnly: Boolean = false) {
            // These keys match the ones doWork reads. A blank favName makes the job a selection.
            val data = workDataOf(
                KEY_IDS to ids.toLongArray(), KEY_TITLE to title,
                KEY_SHRINK to shrink, KEY_FAV to favName,
            )
            val req = OneTimeWorkRequestBuilder<WebShareWorker>()
                .setInputData(data)
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
                    .build())
                .build()
            // APPEND_OR_REPLACE queues the new send after an unfinished one with this name. If
            // that one failed or was cancelled, it is replaced.
            WorkManager.getInstance(ctx)
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, req)
        }

        fun stop(ctx: Context) {
            // Cancels every request queued under WORK_NAME.
            WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME)
        }

        fun ensureChannel(ctx: Context) {
            val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
            // Returns early when the channel already exists, so this can be called before every
            // notification.
            if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
            mgr.createNotificationChannel(NotificationChannel(
                CHANNEL_ID, "Отправка ссылок", NotificationManager.IMPORTANCE_LOW,
            ).apply { description = "Ход отправки альбома в интернет" })
        }
    }
}
