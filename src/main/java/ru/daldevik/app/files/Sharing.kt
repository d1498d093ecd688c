package ru.daldevik.app.files

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToLong
import ru.daldevik.app.Prefs
import ru.daldevik.app.core.Kinds
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.thumbs.ThumbSource

/**
 * Отправка файлов системным «Поделиться» с опциональным уменьшением фото.
 *
 * Уменьшение — только для фото крупнее порога из настроек: JPEG ужимается до длинной
 * стороны из настроек.
 *
 * Оригинал на телефоне не меняется: уменьшенные копии лежат в cacheDir/share.
 * Если уменьшение сорвалось — уходит оригинал.
 */
object Sharing {

    private const val TAG = "DiskViewShare"

    /** Оценка веса JPEG после уменьшения: байт на пиксель. */
    const val BYTES_PER_PIXEL = 0.28

    data class Plan(
        /** Всё, что уходит, в исходном порядке. */
        val rows: List<FileRow>,
        /** Фото крупнее порога — их предлагаем ужать. */
        val bigPhotos: List<FileRow>,
        /** Видео крупнее своего порога. */
        val heavyVideos: List<FileRow>,
        /** Длинная сторона для уменьшения, из настроек. */
        val longSide: Int
    ) {
        val askShrink: Boolean get() = bigPhotos.isNotEmpty()

        /** Вес крупных фото и оценка их веса после уменьшения. */
        val bigBytes: Long get() = bigPhotos.sumOf(FileRow::size)
        val shrunkBytes: Long get() = bigPhotos.sumOf { estimateJpegBytes(it, longSide) }
    }

    /** Порог 0 и меньше — соответствующий список пуст. */
    fun classify(rows: List<FileRow>, prefs: Prefs): Plan {
        // 1048576 is the number of bytes in a megabyte, so 5 MB gives a threshold of 5,242,880
        // bytes.
        val askBytes = prefs.shareAskMb * 1048576L
        val videoBytes = prefs.shareVideoMb * 1048576L
        return Plan(
            rows = rows,
            // kind 1 — фото
            bigPhotos = if (askBytes <= 0) emptyList() else rows.filter {
                it.kind == Kinds.PHOTO && it.size > askBytes
            },
            // kind 0 — видео
            heavyVideos = if (videoBytes <= 0) emptyList() else rows.filter {
                it.kind == Kinds.VIDEO && it.size > videoBytes
            },
            longSide = prefs.shareLongSide
        )
    }

    fun estimateJpegBytes(row: FileRow, longSide: Int): Long {
        val w = row.width
        val h = row.height
        // Without known dimensions the estimate is the original size, so no saving is promised.
        if (w <= 0 || h <= 0) return row.size // не узнали размер — не обещаем чудес
        // The scale is capped at 1, so small photos are never estimated as enlarged. For example,
        // 4000×3000 at longSide 2048 gives a scale of 0.512 and 2048×1536 px, which at 0.28 bytes
        // per pixel is about 880,804 bytes.
        val scale = minOf(1.0, longSide.toDouble() / maxOf(w, h))
        return (w * scale * h * scale * BYTES_PER_PIXEL).roundToLong()
    }

    /**
     * Шлёт [rows] через ACTION_SEND / SEND_MULTIPLE. С [longSide] фото уходят уменьшенными,
     * с null — оригиналами.
     */
    fun share(ctx: Context, rows: List<FileRow>, longSide: Int? = null) {
        if (rows.isEmpty()) return
        // There is one folder per send. If it can't be made, batch is null and every file goes as
        // the original.
        val batch = if (longSide != null) newBatchDir(ctx) else null
        val uris = rows.mapNotNull { row ->
            if (longSide != null && row.kind == Kinds.PHOTO && batch != null)
                // A failed shrink falls back to the original URI. mapNotNull drops rows for which
                // no URI could be obtained.
                shrink(ctx, row, longSide, batch) ?: Opening.uriFor(ctx, row)
            else Opening.uriFor(ctx, row)
        }
        // If no row resolved to a URI, no chooser is shown.
        if (uris.isEmpty()) return

        val send = Intent(
            if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND
        ).apply {
            type = Opening.commonMime(rows)
            if (uris.size > 1) putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            else putExtra(Intent.EXTRA_STREAM, uris.first())
            // Все URI кладутся в ClipData, и получателю даётся право их читать.
            val clip = ClipData.newUri(ctx.contentResolver, "files", uris.first())
            uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
            clipData = clip
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets the chooser start from a context that is not an Activity.
        val chooser = Intent.createChooser(send, "Поделиться").apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        ctx.startActivity(chooser)
    }

    /** Свежая папка под копии одной отправки. */
    private fun newBatchDir(ctx: Context): File? = try {
        // The base-36 nanoTime name keeps copies from separate sends apart. The result of mkdirs
        // is not checked.
        File(File(ctx.cacheDir, "share"), System.nanoTime().toString(36)).apply { mkdirs() }
    } catch (e: Exception) {
        null
    }

    /** Файл уменьшенной копии в [batch]; null — уменьшить не вышло. */
    internal fun shrinkToFile(ctx: Context, row: FileRow, longSide: Int, batch: File): File? {
        // The copy's path is rebuilt with the same folder and copyName that shrink used, so the two
        // must stay in step.
        val uri = shrink(ctx, row, longSide, batch) ?: return null
        val file = File(File(batch, row.id.toString()), copyName(row.name))
        if (file.exists()) return file
        Log.w(TAG, "копия $uri есть, а файла ${file.name} нет")
        return null
    }

    /**
     * Уменьшенная копия фото; null — не вышло (тогда уходит оригинал).
     * Имя — от оригинала, с расширением .jpg.
     */
    private fun shrink(ctx: Context, row: FileRow, longSide: Int, batch: File): Uri? = try {
        val file = File(row.path)
        val source = if (file.canRead()) ImageDecoder.createSource(file)
        else row.mediaUri()?.let { ImageDecoder.createSource(ctx.contentResolver, it) }
        if (source == null) null else {
            val bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                val side = maxOf(info.size.width, info.size.height)
                // The sample factor is taken from the source's long side, and the bitmap is not
                // scaled again after decoding.
                decoder.setTargetSampleSize(ThumbSource.sampleSize(side, longSide))
                // Битмап нужен только для сжатия в JPEG — программный аллокатор.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
            // A folder per row keeps same-named photos from different folders apart.
            val out = File(File(batch, row.id.toString()).apply { mkdirs() }, copyName(row.name))
            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            // Pixel memory is freed at once, before the next photo of the same send is decoded.
            bitmap.recycle()
            FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", out)
        }
    } catch (e: Exception) {
        // Формат без декодера или ошибка записи — уйдёт оригинал.
        Log.w(TAG, "не удалось уменьшить ${row.name}: $e")
        null
    } catch (e: OutOfMemoryError) {
        null
    }

    /** Имя уменьшенной копии: «IMG_2041.HEIC» → «IMG_2041.jpg». */
    fun copyName(name: String) = "${name.substringBeforeLast('.', name)}.jpg"
}
