package ru.daldevik.app.files

import android.content.Context
import android.util.Log
import java.io.File
import java.util.Calendar
import ru.daldevik.app.core.Hashes
import ru.daldevik.app.core.Kinds
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.net.ShareError
import ru.daldevik.app.net.ShareItem

/**
 * Подготовка файлов выборки к отправке самим приложением.
 * Уменьшение фото идёт через Sharing — оригинал на телефоне не меняется.
 */
object WebShare {

    private const val TAG = "DiskViewWebShare"

    /**
     * Подготовленные к отправке файлы выборки, по порядку. Фото из [shrinkPaths] уменьшаются
     * в cache/share/web, и для копии sha1 считается заново; иначе берётся sha1 оригинала.
     * Последним полем ShareItem всегда идёт исходный путь строки.
     */
    @Throws(ShareError::class)
    fun prepare(
        ctx: Context,
        rows: List<FileRow>,
        shrinkPaths: Set<String>,
        longSide: Int,
        onStep: (Int, Int) -> Unit = { _, _ -> },
        isCancelled: () -> Boolean = { false }
    ): List<ShareItem> {
        // All calls share one cache/share/web folder; each row's copy sits in a folder of its own.
        val dir = batchDir(ctx)
        return rows.mapIndexed { i, row ->
            if (isCancelled()) throw ShareError("отменено")
            // Progress is 1-based, running (1, n) … (n, n).
            onStep(i + 1, rows.size)

            var sourcePath = row.path
            var size = row.size
            var sha1 = row.sha1

            // kind 1 — фото
            if (row.path in shrinkPaths && row.kind == Kinds.PHOTO) {
                val small = Sharing.shrinkToFile(ctx, row, longSide, dir)
                if (small != null) {
                    sourcePath = small.absolutePath
                    size = small.length()
                    // A blank sha1 forces the hash to be computed below for the copy.
                    sha1 = ""
                } else {
                    Log.i(TAG, "не уменьшилось, идёт оригинал: ${row.name}")
                }
            }

            val src = readable(ctx, sourcePath, row)
                ?: throw ShareError("Не удалось прочитать «${row.name}».")
            // readable returned a MediaStore copy in the cache, so the item points at that file.
            if (src.absolutePath != sourcePath) {
                // Читаем копию — размер и sha1 берём у неё.
                sourcePath = src.absolutePath
                size = src.length()
                sha1 = ""
            }
            // Хеш пересчитываем, если его нет или размер не сходится.
            if (sha1.isBlank() || src.length() != size) {
                size = src.length()
                // A null hash aborts the whole preparation.
                sha1 = Hashes.sha1File(src, isCancelled)
                    ?: throw ShareError("Не удалось прочитать «${row.name}».")
            }

            ShareItem(
                sourcePath,
                size,
                row.kind,
                sha1,
                row.name,
                row.width,
                row.height,
                row.shotTs,
                row.path
            )
        }
    }

    /**
     * Файл для чтения: сам путь, а если он недоступен — копия через content-URI MediaStore
     * в кэше. Готовая копия того же размера берётся повторно.
     */
    private fun readable(ctx: Context, path: String, row: FileRow): File? {
        val direct = File(path)
        if (direct.canRead()) return direct
        val uri = row.mediaUri() ?: return null
        return try {
            // The row id in the name keeps same-named files from different rows apart.
            val cached = File(batchDir(ctx), "copy_${row.id}_${row.name}")
            // Reuse is decided by length only, compared with row.size.
            if (cached.exists() && cached.length() == row.size) return cached
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                cached.outputStream().use { input.copyTo(it) }
            } ?: return null
            cached
        } catch (e: Exception) {
            Log.w(TAG, "копия через MediaStore не вышла: $e")
            null
        }
    }

    /** Заголовок по самому раннему кадру выборки: «Фото, 5 марта»; без дат — пусто. */
    fun defaultTitle(rows: List<FileRow>): String {
        val earliest = rows.mapNotNull { it.shotTs }.minOrNull() ?: return ""
        // shotTs is in seconds, and Calendar uses the device's default time zone.
        val date = Calendar.getInstance().apply { timeInMillis = earliest * 1000L }
        // Calendar.MONTH is 0-based, matching the MONTHS index. The month names are in genitive
        // form, to follow the day number.
        return "Фото, ${date.get(Calendar.DATE)} ${MONTHS[date.get(Calendar.MONTH)]}"
    }

    private val MONTHS = listOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря"
    )

    private fun batchDir(ctx: Context) =
        File(File(ctx.cacheDir, "share"), "web").apply { mkdirs() }
}
