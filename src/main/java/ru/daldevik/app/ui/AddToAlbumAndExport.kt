package ru.daldevik.app.ui

import ru.daldevik.app.data.FavExport
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.data.addToAlbum

/**
 * Добавить файлы в альбом и обновить экспорт.
 */
internal fun AppState.addToAlbumAndExport(rows: List<FileRow>, albumId: Long) {
    db.addToAlbum(rows.map { it.path }, albumId)
    // Export runs after the DB write, so it includes the added rows.
    FavExport.export(db, root?.path ?: "")
}
