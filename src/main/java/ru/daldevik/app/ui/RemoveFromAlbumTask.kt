/*
 * Removes the rows' paths from the album, then re-exports favorites for the current root.
 */
package ru.daldevik.app.ui

import ru.daldevik.app.data.FavExport
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.data.removeFromAlbum

suspend fun AppState.removeFromAlbumTask(rows: List<FileRow>, albumId: Long) {
    db.removeFromAlbum(rows.map { it.path }, albumId)
    FavExport.export(db, root?.path ?: "")
}
