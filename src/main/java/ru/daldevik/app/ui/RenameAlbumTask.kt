package ru.daldevik.app.ui

import ru.daldevik.app.data.FavExport
import ru.daldevik.app.data.renameAlbum

/** После переименования заново выгружаем избранное для текущего корня. */
suspend fun AppState.renameAlbumTask(albumId: Long, name: String) {
    // Rename first, so the export below sees the new name.
    db.renameAlbum(albumId, name)
    FavExport.export(db, root?.path ?: "")
}
