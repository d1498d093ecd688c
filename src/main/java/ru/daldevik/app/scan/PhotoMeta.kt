/*
 * Reads photo metadata for a FileRow: shot time, size with rotation taken into account, camera
 * make and model, and GPS position. The file is opened directly when its path is readable;
 * otherwise it is opened through its media URI. If EXIF cannot be opened, only the size from the
 * image header is returned. If EXIF has no usable size, the header is read as well. Open and
 * decode failures become null, zero or empty values rather than exceptions.
 */
package ru.daldevik.app.scan

import android.content.ContentResolver
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlin.math.max
import ru.daldevik.app.data.FileRow

/**
 * Чтение метаданных фото: дата съёмки (DateTimeOriginal), габариты с учётом поворота,
 * камера производитель/модель, GPS.
 */
object PhotoMeta {

    /**
     * A width or height of 0 means the size is unknown; make and model are empty strings when the
     * tag is missing.
     */
    data class Info(
        /** Момент съёмки, epoch-сек; null — в EXIF поля нет или дата недостоверна. */
        val shotTs: Long? = null,
        val width: Int = 0,
        val height: Int = 0,
        val make: String = "",
        val model: String = "",
        val lat: Double? = null,
        val lon: Double? = null,
    )

    /**
     * The lowest year accepted by sane.
     */
    private const val MIN_YEAR = 1990

    fun read(ctx: Context, row: FileRow): Info {
        val ei = openExif(ctx, row) ?: return sizeOnly(ctx, row)

        // The original shot time is preferred, with the file time as the fallback. Both are in
        // milliseconds, so 1700000000000 becomes 1700000000 seconds, which falls in 2023 and
        // passes.
        val shotTs = (ei.dateTimeOriginal ?: ei.dateTime)?.let { sane(it / 1000) }

        var w = ei.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
        var h = ei.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
        if (w <= 0 || h <= 0) { // габариты из EXIF нет/битые — берём из заголовка изображения
            val s = decodeBounds(ctx, row); w = s.first; h = s.second
        }
        // When the tag is missing, the default is NORMAL, so no swap happens.
        val orient = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        // For example, a 4000x3000 image tagged ROTATE_90 is reported as 3000x4000.
        if (orient == ExifInterface.ORIENTATION_ROTATE_90 || orient == ExifInterface.ORIENTATION_ROTATE_270 ||
            orient == ExifInterface.ORIENTATION_TRANSPOSE || orient == ExifInterface.ORIENTATION_TRANSVERSE) {
            val t = w; w = h; h = t // повёрнуто на 90°/270° — ширина и высота меняются местами
        }

        // Координаты берём, только если они не нулевые и в допустимых пределах
        val ll = ei.latLong?.takeIf {
            // The point (0, 0) is treated as a missing fix, and the size check guards the two
            // index reads.
            it.size == 2 && (it[0] != 0.0 || it[1] != 0.0) && it[0] in -90.0..90.0 && it[1] in -180.0..180.0
        }
        val lat = ll?.get(0)
        val lon = ll?.get(1)

        return Info(shotTs, w, h,
            make = ei.getAttribute(ExifInterface.TAG_MAKE)?.trim().orEmpty(),
            model = ei.getAttribute(ExifInterface.TAG_MODEL)?.trim().orEmpty(),
            lat = lat,
            lon = lon
        )
    }

    /**
     * No orientation is known on this path, so the raw header size is returned unswapped.
     */
    private fun sizeOnly(ctx: Context, row: FileRow): Info { val s = decodeBounds(ctx, row); return Info(width = s.first, height = s.second) }

    private fun openExif(ctx: Context, row: FileRow): ExifInterface? {
        val f = File(row.path)
        if (f.canRead()) return try { ExifInterface(f) } catch (e: Exception) { null }
        val uri = row.mediaUri() ?: return null
        return try {
            // The unredacted original, which keeps location, needs the media-location permission;
            // on SecurityException the plain URI is read, and its GPS may be stripped.
            try { ctx.contentResolver.readExif(MediaStore.setRequireOriginal(uri)) }
            catch (se: SecurityException) { ctx.contentResolver.readExif(uri) }
        } catch (e: Exception) { null }
    }

    /**
     * Returns null when the resolver gives no stream; the stream is closed once ExifInterface has
     * parsed it.
     */
    private fun ContentResolver.readExif(uri: Uri): ExifInterface? =
        openInputStream(uri)?.use { ExifInterface(it) }

    private fun decodeBounds(ctx: Context, row: FileRow): Pair<Int, Int> {
        // Only the header is parsed and no pixels are allocated; outWidth and outHeight stay -1 on
        // failure, and max clamps that to 0.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        return try {
            val f = File(row.path)
            if (f.canRead()) BitmapFactory.decodeFile(f.absolutePath, opts)
            else {
                // This return leaves decodeBounds itself, not just the else branch.
                val uri = row.mediaUri() ?: return 0 to 0
                ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            }
            max(0, opts.outWidth) to max(0, opts.outHeight)
        } catch (e: Exception) { 0 to 0 }
    }

    /** Год даты от 1990 до следующего за текущим, иначе null. */
    private fun sane(seconds: Long): Long? {
        // The year is taken in the device's time zone, so dates near New Year depend on that zone.
        val y = Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).year
        val nowY = Instant.now().atZone(ZoneId.systemDefault()).year
        // If the current year is 2024, years 1990 to 2025 are accepted.
        return if (y in MIN_YEAR..(nowY + 1)) seconds else null
    }

    /** Публичная проверка достоверности даты. */
    fun sanityCheck(seconds: Long): Long? = sane(seconds)
}
