/*
 * Turns one database cursor row into an immutable file record, and derives from it a File handle,
 * an effective timestamp, a camera label and a MediaStore content URI. The companion's from reads
 * columns by name, so absent columns or SQL NULLs give defaults instead of throwing.
 */
package ru.daldevik.app.data

import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import ru.daldevik.app.core.Dates
import java.io.File

/**
 * Строка файла из БД (см. [from]).
 */
data class FileRow(
    val id: Long,
    val path: String,
    val name: String,
    val kind: Int,
    val size: Long,
    val mtime: Long,
    val shotTs: Long?,
    val nameTs: Long? = null,
    val duration: Double?,
    val width: Int,
    val height: Int,
    val camMake: String,
    val camModel: String,
    val gpsLat: Double?,
    val gpsLon: Double?,
    val isScreenshot: Boolean,
    val dhash: Long?,
    val sha1: String,
    /** MediaStore._ID записи (null — нет) */
    val mediaId: Long?,
    /** volume MediaStore; пустой — «external_primary» */
    val volume: String,
    val favorite: Boolean,
    val junk: Boolean = false,
) {
    val file: File get() = File(path)

    /** Итоговая дата (ms) из nameTs/shotTs/mtime — правила в Dates.effectiveTs. */
    val ts: Long get() = Dates.effectiveTs(nameTs, shotTs, mtime)

    /** Модель уже начинается с производителя — не дублируем. */
    val camera: String get() {
        // Trimming first makes a whitespace-only make or model count as empty in the branches
        // below.
        val make = camMake.trim()
        val model = camModel.trim()
        return when {
            // The prefix check ignores case: make "Canon" with model "Canon EOS 80D" yields the
            // model alone, while make "Sony" with model "ILCE-7" yields "Sony ILCE-7".
            make.isNotEmpty() && model.isNotEmpty() ->
                if (model.lowercase().startsWith(make.lowercase())) model else "$make $model"
            // With no model the make is returned, which is an empty string when both are blank.
            model.isNotEmpty() -> model
            else -> make
        }
    }

    /** content:// URI записи в MediaStore. */
    fun mediaUri(): Uri? = mediaId?.let {
        // Null when mediaId is null; otherwise the id is appended to the Files URI of the stored
        // volume, and a blank volume becomes "external_primary".
        ContentUris.withAppendedId(
            MediaStore.Files.getContentUri(volume.ifBlank { "external_primary" }), it
        )
    }

    companion object {
        fun from(c: Cursor): FileRow {
            // A missing column (index -1) or SQL NULL gives null from the numeric readers, 0 from
            // the int reader and "" from the string reader.
            fun lo(col: String): Long? { val i = c.getColumnIndex(col); return if (i >= 0 && !c.isNull(i)) c.getLong(i) else null }
            fun db(col: String): Double? { val i = c.getColumnIndex(col); return if (i >= 0 && !c.isNull(i)) c.getDouble(i) else null }
            fun it(col: String): Int { val i = c.getColumnIndex(col); return if (i >= 0) c.getInt(i) else 0 }
            fun st(col: String): String { val i = c.getColumnIndex(col); return if (i >= 0) (c.getString(i) ?: "") else "" }
            // id, size and mtime fall back to 0, and flag columns are true for any nonzero value.
            return FileRow(
                id = lo("id") ?: 0L,
                path = st("path"),
                name = st("name"),
                kind = it("kind"),
                size = lo("size") ?: 0L,
                mtime = lo("mtime") ?: 0L,
                shotTs = lo("shot_ts"),
                nameTs = lo("name_ts"),
                duration = db("duration"),
                width = it("width"),
                height = it("height"),
                camMake = st("cam_make"),
                camModel = st("cam_model"),
                gpsLat = db("gps_lat"),
                gpsLon = db("gps_lon"),
                isScreenshot = it("is_screenshot") != 0,
                dhash = lo("dhash"),
                sha1 = st("sha1"),
                mediaId = lo("media_id"),
                volume = st("volume"),
                favorite = it("favorite") != 0,
                junk = it("junk") != 0,
            )
        }
    }
}
