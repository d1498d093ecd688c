package ru.daldevik.app.thumbs

import android.content.Context
import android.graphics.Bitmap
import android.os.CancellationSignal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.daldevik.app.data.FileRow

// Миниатюры для сетки: сперва кэш на устройстве, при промахе — ThumbSource, и результат
// кладётся в кэш под ключом (путь от корня + mtime + size).
object ThumbLoader {

  @Volatile private var cache: ThumbCache? = null

  private fun cache(ctx: Context): ThumbCache =
    cache ?: ThumbCache(ctx.applicationContext).also { cache = it }

  suspend fun load(ctx: Context, row: FileRow, rootPath: String): Bitmap? =
    withContext(Dispatchers.IO) {
      val c = cache(ctx)
      val key = ThumbCache.key(rootPath, row.path, row.mtime, row.size)
      c.load(key) ?: ThumbSource.make(ctx, row, ThumbCache.THUMB_PX, CancellationSignal())
        ?.also { c.save(key, it) }
    }

  // Миниатюра под прежними mtime и size больше не годится.
  fun forget(rootPath: String, row: FileRow) {
    cache?.fileFor(ThumbCache.key(rootPath, row.path, row.mtime, row.size))?.delete()
  }
}
