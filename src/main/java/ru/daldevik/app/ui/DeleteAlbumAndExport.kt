/*
 * Deletes the album in the database, then reruns FavExport so the export reflects the deletion.
 */
package ru.daldevik.app.ui

import ru.daldevik.app.data.FavExport
import ru.daldevik.app.data.deleteAlbum

/**
 * Удалить альбом и обновить экспорт.
 */
internal fun AppState.deleteAlbumAndExport(albumId: Long) {
    db.deleteAlbum(albumId)
    // Without an open root, an empty path is passed.
    FavExport.export(db, root?.path ?: "")
}
