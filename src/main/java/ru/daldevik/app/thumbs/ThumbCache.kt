package ru.daldevik.app.thumbs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import ru.daldevik.app.core.Hashes

// Кэш миниатюр на устройстве: один файл на ключ, ключ — sha1 от
// (относительный путь + mtime + size).
class ThumbCache(ctx: Context) {

  private val dir = File(ctx.filesDir, "thumbs")

  fun fileFor(key: String): File =
    File(File(dir, key.substring(0, 2)), "$key.jpg")

  // Файл, который не декодируется, удаляем: лучше промахнуться, чем отдать битый.
  fun load(key: String): Bitmap? {
    val f = fileFor(key)
    if (!f.isFile) return null
    val bmp = BitmapFactory.decodeFile(f.absolutePath)
    if (bmp == null) f.delete()
    return bmp
  }

  fun save(key: String, bmp: Bitmap) {
    val f = fileFor(key)
    try {
      f.parentFile?.mkdirs()
      val tmp = File(f.parentFile, "$key.part.jpg")
      tmp.outputStream().use { out ->
        bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
      }
      if (!tmp.renameTo(f)) {
        // Переименование не удалось — копируем и удаляем временный файл.
        tmp.copyTo(f, overwrite = true)
        tmp.delete()
      }
    } catch (_: Exception) {
      // Ошибку записи игнорируем: миниатюра в кэше не обязательна.
    }
  }

  fun sizeBytes(): Long =
    dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

  fun clear(): Int {
    var n = 0
    dir.walkBottomUp().forEach { if (it.isFile && it.delete()) n++ }
    return n
  }

  companion object {
    const val THUMB_PX = 256
    const val JPEG_QUALITY = 85

    // Ключ строится от пути относительно корня, чтобы не зависеть от точки подключения.
    fun relativeKeySource(root: String, path: String): String {
      if (root.isNotEmpty()) {
        val base = root.trimEnd('/')
        if (path.startsWith(base) &&
          (path.length == base.length || path[base.length] == '/')) {
          return path.substring(base.length)
        }
      }
      return path
    }

    fun key(root: String, path: String, mtime: Long, size: Long): String =
      Hashes.sha1("${relativeKeySource(root, path)}|$mtime|$size")
  }
}
