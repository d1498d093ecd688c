package ru.daldevik.app.files

import android.content.Context
import android.media.MediaScannerConnection
import android.provider.MediaStore
import android.util.Log
import ru.daldevik.app.core.Kinds
import ru.daldevik.app.core.Rotate
import ru.daldevik.app.data.FileRow
import java.io.File

/**
 * Повороты фото в файловом просмотре — обёртка над чистой логикой
 * [ru.daldevik.app.core.Rotate].
 *
 * [rotateRight] вне режима ALL_FILES сначала СПРАШИВАЕТ РАЗРЕШЕНИЕ на правку
 * файлов (одним системным окном), затем поворачивает. Если разрешение
 * не дали, возвращается [Result.cancelled] — на диске ничего не меняется.
 */
object Rotator {

    private const val TAG = "DiskViewRotate"

    /** Повёрнутый файл и его mtime/size после записи. */
    data class Turned(val row: FileRow, val mtime: Long, val size: Long)

    data class Result(
        val turned: List<Turned>,
        /** Не повёрнутые файлы (`имя → причина`). */
        val failed: List<Pair<String, String>>,
        /** Разрешение на правку не получено — ничего на диске не тронуто. */
        val cancelled: Boolean = false,
    )

    /** Все строки — фото, которые умеем поворачивать. */
    fun canRotate(rows: List<FileRow>): Boolean =
        rows.isNotEmpty() && rows.all { it.kind == Kinds.PHOTO && Rotate.looksRotatable(it.path) }

    /**
     * Спрашивает разрешение на правку (кроме режима ALL_FILES) и поворачивает.
     */
    suspend fun rotateRight(ctx: Context, rows: List<FileRow>, mode: Mode): Result {
        // Rows that are not rotatable photos are dropped without an entry in failed.
        val photos = rows.filter { it.kind == Kinds.PHOTO && Rotate.looksRotatable(it.path) }
        if (photos.isEmpty()) return Result(emptyList(), emptyList())

        // Системное окно с запросом на правку файлов медиатеки.
        if (mode != Mode.ALL_FILES) {
            // Only photos with a media Uri go into the consent request; the rest still run through
            // the loop and fail in read().
            val uris = photos.mapNotNull { it.mediaUri() }
            if (uris.isEmpty()) {
                // Ни одного файла нет в медиатеке — запрашивать разрешение не на что.
                return Result(emptyList(), photos.map { it.name to "файла нет в медиатеке" })
            }
            val consentIntent = try {
                MediaStore.createWriteRequest(ctx.contentResolver, uris)
            } catch (e: Exception) {
                Log.w(TAG, "системный запрос на правку не вышел: $e")
                null
            }
            // A failed write request counts as cancelled, so no file is touched.
            if (consentIntent == null) return Result(emptyList(), emptyList(), cancelled = true)
            if (!Consent.ask(consentIntent.intentSender)) {
                // Разрешение не дано — ничего не поворачиваем.
                return Result(emptyList(), emptyList(), cancelled = true)
            }
        }

        val turned = ArrayList<Turned>()
        val failed = ArrayList<Pair<String, String>>()
        for (row in photos) {
            try {
                val source = read(ctx, row, mode)
                val rotated = Rotate.rotateRight(source)
                write(ctx, row, rotated, mode)
                // mtime/size перечитываем с диска уже после записи; если диск
                // не отдал их, берём прежний mtime и длину записанных данных.
                val file = File(row.path)
                // lastModified() is in milliseconds and gives 0 for a missing file, for example
                // 5500 ms becomes 5 s and 0 falls back to row.mtime.
                val statMtime = file.lastModified() / 1000
                Turned(
                    row = row,
                    mtime = statMtime.takeIf { it > 0 } ?: row.mtime,
                    size = file.length().takeIf { it > 0 } ?: rotated.size.toLong(),
                ).also { turned.add(it) }
            } catch (e: Rotate.Error) {
                failed.add(row.name to (e.message ?: "поворот не вышел"))
                // A failed file is not rescanned.
                continue
            } catch (e: Exception) {
                Log.w(TAG, "не удалось повернуть ${row.path}: $e")
                failed.add(row.name to "файл недоступен для записи")
                continue
            }
            // Сообщаем медиатеке об изменённом файле.
            try {
                MediaScannerConnection.scanFile(ctx, arrayOf(row.path), null, null)
            } catch (e: Exception) { /* ошибку сканирования пропускаем */ }
        }
        if (turned.isNotEmpty()) Log.i(TAG, "повёрнуто: ${turned.size}")
        return Result(turned, failed)
    }

    private fun read(ctx: Context, row: FileRow, mode: Mode): ByteArray {
        // If the path cannot be read, this falls through to the media store.
        if (mode == Mode.ALL_FILES) {
            val file = File(row.path)
            if (file.canRead()) return file.readBytes()
        }
        val uri = row.mediaUri()
            ?: throw Rotate.Error("файла нет в медиатеке")
        return ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw Rotate.Error("не удалось прочитать файл")
    }

    // Расширение временного файла при атомарной записи по пути.
    private const val PART_EXT = ".dvrot"

    private fun write(ctx: Context, row: FileRow, data: ByteArray, mode: Mode) {
        // В MODE_ALL_FILES пишем НАПРЯМУЮ по пути: во временный файл рядом,
        // потом rename поверх. Временный лежит в той же папке, чтобы rename
        // шёл в пределах одной файловой системы. Если не вышло — через медиатеку.
        if (mode == Mode.ALL_FILES) {
            val target = File(row.path)
            val part = File(row.path + PART_EXT)
            try {
                val direct = try {
                    // renameTo reports failure as false rather than throwing, so direct is true
                    // only on a finished rename, false if it was refused, and null if writing or
                    // renaming threw.
                    part.writeBytes(data); part.renameTo(target)
                } catch (e: Exception) {
                    Log.w(TAG, "прямая запись не вышла, идём через медиатеку: $e")
                    null
                }
                // Both false and null fall through to the media store write, so a refused rename
                // is retried there.
                if (direct == true) return
            } finally {
                // After a successful rename the part file no longer exists, so this only removes
                // leftovers from a failed attempt.
                if (part.exists()) part.delete()
            }
        }
        val uri = row.mediaUri() ?: throw Rotate.Error("файла нет в медиатеке")
        // Mode "wt" truncates first, so a shorter rotated file keeps no tail of the old bytes.
        ctx.contentResolver.openOutputStream(uri, "wt")?.use { it.write(data) }
            ?: throw Rotate.Error("не удалось сохранить файл")
    }
}
