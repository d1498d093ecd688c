/*
 * Removes each given row's path from all albums, then reruns the favorites export for the current
 * root, passing an empty path when none is set.
 */
package ru.daldevik.app.ui

import ru.daldevik.app.data.FavExport
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.data.removeFromAllAlbums

internal class UnfavoriteExport(
    private val state: AppState,
    private val rows: List<FileRow>,
) {
    fun run() {
        state.db.removeFromAllAlbums(rows.map { it.path })
        FavExport.export(state.db, state.root?.path.orEmpty())
    }
}
