package ru.daldevik.app.thumbs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.ThumbnailUtils
import android.os.CancellationSignal
import android.util.Size
import androidx.exifinterface.media.ExifInterface
import java.io.File
import ru.daldevik.app.core.Kinds
import ru.daldevik.app.data.FileRow

// Источник миниатюры: сначала MediaStore, затем декодирование файла на телефоне
// (ImageDecoder с уменьшением, чтобы не грузить полную картинку в память).
object ThumbSource {

  fun make(ctx: Context, row: FileRow, box: Int, signal: CancellationSignal): Bitmap? {
    row.mediaUri()?.let { uri ->
      try {
        return ctx.contentResolver.loadThumbnail(uri, Size(box, box), signal)
      } catch (_: Exception) {
        // Не вышло через MediaStore — декодируем файл сами.
      }
    }
    val file = File(row.path)
    if (!file.isFile) return null
    return when (row.kind) {
      Kinds.PHOTO -> photo(file, box)
      Kinds.VIDEO -> video(file, box, signal)
      else -> null
    }
  }

  private fun photo(file: File, box: Int): Bitmap? {
    return try {
      val src = ImageDecoder.createSource(file)
      ImageDecoder.decodeBitmap(src) { decoder, info, _ ->
        val longSide = maxOf(info.size.width, info.size.height)
        decoder.setTargetSampleSize(sampleSize(longSide, box))
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE)
        decoder.setMutableRequired(false)
      }
    } catch (_: Exception) {
      // Декодер не справился — пробуем встроенное EXIF-превью.
      try { ExifInterface(file).thumbnailBitmap } catch (_: Exception) { null }
    } catch (_: OutOfMemoryError) {
      null
    }
  }

  private fun video(file: File, box: Int, signal: CancellationSignal): Bitmap? {
    return try {
      ThumbnailUtils.createVideoThumbnail(file, Size(box, box), signal)
    } catch (_: Exception) {
      null
    }
  }

  // Наибольшая степень двойки, при которой длинная сторона после уменьшения
  // не меньше box.
  fun sampleSize(longSide: Int, box: Int): Int {
    var s = 1
    while (longSide > 0 && box > 0 && longSide / (s * 2) >= box) s *= 2
    return s
  }
}
