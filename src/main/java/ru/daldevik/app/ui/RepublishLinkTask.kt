/*
 * Re-publishes a web link from the rows still on disk, restarts the share worker with their ids
 * and reports a status message through after.
 */
package ru.daldevik.app.ui

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.daldevik.app.data.WebAlbum
import ru.daldevik.app.data.fileByPath
import ru.daldevik.app.data.webAlbumPaths
import ru.daldevik.app.share.WebShareWorker

suspend fun AppState.republishLinkTask(link: WebAlbum, after: (String) -> Unit) {
    val paths = withContext(Dispatchers.IO) { db.webAlbumPaths(link.code) }
    val rows = withContext(Dispatchers.IO) {
        // Drops paths that have no database row or whose file no longer exists.
        paths.mapNotNull { db.fileByPath(it) }.filter { File(it.path).exists() }
    }
    if (rows.isEmpty()) { after("Ни одного файла из этой ссылки на диске не осталось."); return }
    // For example, 5 stored paths and 3 surviving rows give missing = 2.
    val missing = paths.size - rows.size
    WebShareWorker.start(
        context, rows.map { it.id },
        title = link.title.ifBlank { link.favName }, shrink = true,
        wifiOnly = prefs.webshareWifiOnly,
    )
    after(when {
        missing > 0 -> "Публикуем заново; пропало с диска: $missing"
        else -> "Публикуем заново…"
    })
}
