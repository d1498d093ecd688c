/*
 * Walks the MediaStore files table of one volume for image and video rows and passes each usable
 * row to a callback as an Entry, returning how many were delivered. query reads columns by
 * position through the IDX constants, which must match PROJECTION, and calls reconstruct when a
 * row has no _data path. Rows with no size, no name, a dot-prefixed name, no path or a path
 * outside the optional root are skipped.
 */
package ru.daldevik.app.scan

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import ru.daldevik.app.core.Kinds

/**
 * Индексный проход MediaStore: перечисляет изображения и видео объёма
 * и отдаёт по одной записи на файл.
 *
 * Путь берётся из _data, а где его нет, собирается из relative_path и имени
 * файла.
 */
object MediaStoreWalker {

    /**
     * Size is in bytes. shotTs is whole seconds or null. Width and height are already swapped for
     * 90 or 270 degree orientation. duration is in seconds or null.
     */
    data class Entry(
        val path: String,
        val name: String,
        val kind: Int,
        val size: Long,
        val mtime: Long,
        val shotTs: Long?,
        val width: Int,
        val height: Int,
        val duration: Double?,
        val mediaId: Long,
    ) {
        /**
         * True only for a video that has a shot time, both dimensions above zero and a positive
         * duration, so photos are never complete.
         */
        val complete: Boolean
            get() = kind == Kinds.VIDEO && shotTs != null && width > 0 && height > 0 && (duration ?: 0.0) > 0.0
    }

    /**
     * [volume] - имя MediaStore-объёма ("external_primary" или имя SD-объёма).
     * [under] - опциональный корень (absolute path), записи вне которого
     * отфильтрованы. [onEntry] вызовется в потоке вызывающей стороны.
     * Возвращает число переданных записей.
     */
    fun query(
        ctx: Context,
        volume: String,
        under: String?,
        cancelled: () -> Boolean,
        onEntry: (Entry) -> Unit,
    ): Int {
        val uri: Uri = MediaStore.Files.getContentUri(volume)
        val sel = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (?, ?)"
        val args = arrayOf(
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
        )
        // Trailing slashes are trimmed and one is appended, so "/x/DCIM" matches "/x/DCIM/a.jpg"
        // but not "/x/DCIMold/a.jpg".
        val prefix = under?.trimEnd('/')?.let { "$it/" }
        var count = 0
        // A null cursor gives a count of zero, and use closes the cursor even after a break or an
        // exception.
        ctx.contentResolver.query(uri, projection(), sel, args, null)?.use { c ->
            if (c.moveToNext()) {
                // In this do-while each continue jumps to the moveToNext condition, so a skipped
                // row still advances the cursor.
                do {
                    // On cancellation the count covers only the entries already passed to onEntry.
                    if (cancelled()) break
                    val size = c.getLong(IDX_SIZE)
                    if (size <= 0) continue
                    val name = c.getString(IDX_NAME) ?: continue
                    if (name.startsWith(".")) continue
                    val path = (if (!c.isNull(IDX_PATH)) {
                        c.getString(IDX_PATH)
                    } else {
                        val rel = c.getString(IDX_RELATIVE_PATH) ?: continue
                        reconstruct(volume, rel, name)
                    }) ?: continue
                    if (path.isBlank()) continue
                    if (prefix != null && !path.startsWith(prefix)) continue

                    val mediaType = c.getInt(IDX_MEDIA_TYPE)
                    val kind = when (mediaType) {
                        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE -> Kinds.PHOTO
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> Kinds.VIDEO
                        else -> Kinds.classifyMime(c.getString(IDX_MIME), name)
                    }
                    val dateTaken = if (c.isNull(IDX_DATE_TAKEN)) 0L else c.getLong(IDX_DATE_TAKEN)
                    // DATE_TAKEN is in milliseconds, so 1234567 becomes 1234 seconds; zero or
                    // missing gives null.
                    val shotTs = if (dateTaken > 0) dateTaken / 1000 else null

                    var width = c.getInt(IDX_WIDTH)
                    var height = c.getInt(IDX_HEIGHT)
                    val orientation = if (c.isNull(IDX_ORIENTATION)) 0 else c.getInt(IDX_ORIENTATION)
                    // Повёрнутые кадры: ширина и высота меняются местами
                    if (orientation == 90 || orientation == 270) {
                        val t = width; width = height; height = t
                    }
                    val durationMs = if (c.isNull(IDX_DURATION)) 0L else c.getLong(IDX_DURATION)
                    val mtime = c.getLong(IDX_MTIME)
                    // 1500 ms becomes 1.5 seconds; zero or missing gives null.
                    val dur = if (durationMs > 0) durationMs / 1000.0 else null
                    val id = c.getLong(IDX_ID)

                    onEntry(Entry(path, name, kind, size, mtime, shotTs, width, height, dur, id))
                    count++
                } while (c.moveToNext())
            }
        }
        return count
    }

    /**
     * query reads columns by position, so this order must stay in step with the IDX constants.
     */
    fun projection(): Array<String> = PROJECTION

    /** Собирает абсолютный путь из relative_path и имени файла, когда _data пуст. */
    fun reconstruct(volume: String, relative: String, name: String): String {
        // Only the primary volume maps to the external storage directory; other volume names are
        // uppercased under /storage, so "1ab2-3cd4" becomes "/storage/1AB2-3CD4".
        val vol = if (volume == MediaStore.VOLUME_EXTERNAL_PRIMARY) {
            Environment.getExternalStorageDirectory().absolutePath
        } else "/storage/${volume.uppercase()}"
        // Surrounding slashes are stripped, so "DCIM/Camera/" with "a.jpg" yields
        // ".../DCIM/Camera/a.jpg".
        val rel = relative.trim('/')
        return File(File(vol, rel), name).absolutePath
    }

    /**
     * Positions within PROJECTION; changing one list without the other shifts every read in query.
     */
    const val IDX_ID = 0
    const val IDX_NAME = 1
    const val IDX_RELATIVE_PATH = 2
    const val IDX_PATH = 3
    const val IDX_SIZE = 4
    const val IDX_MTIME = 5
    const val IDX_DATE_TAKEN = 6
    const val IDX_WIDTH = 7
    const val IDX_HEIGHT = 8
    const val IDX_DURATION = 9
    const val IDX_ORIENTATION = 10
    const val IDX_MEDIA_TYPE = 11
    const val IDX_MIME = 12

    private val PROJECTION = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.RELATIVE_PATH,
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.DATE_MODIFIED,
        MediaStore.Files.FileColumns.DATE_TAKEN,
        MediaStore.Files.FileColumns.WIDTH,
        MediaStore.Files.FileColumns.HEIGHT,
        MediaStore.Files.FileColumns.DURATION,
        MediaStore.Files.FileColumns.ORIENTATION,
        MediaStore.Files.FileColumns.MEDIA_TYPE,
        MediaStore.Files.FileColumns.MIME_TYPE,
    )
}
