package ru.daldevik.app.ui

import ru.daldevik.app.data.Album
import ru.daldevik.app.data.albumByName
import ru.daldevik.app.data.allAlbums
import ru.daldevik.app.index.NodeKey

/**
 * Альбом по умолчанию: альбом открытого узла [open] (если он есть среди
 * альбомов) → альбом из prefs.favAlbum → null.
 */
internal fun AppState.defaultAlbumOf(open: NodeKey?): Album? {
    // A non-positive albumId skips the lookup. An id missing from the albums falls through to
    // prefs.
    if (open != null && open.albumId > 0) {
        val a = db.allAlbums().firstOrNull { it.id == open.albumId }
        if (a != null) return a
    }
    val name = prefs.favAlbum
    // A blank name skips the lookup.
    if (name.isNotBlank()) db.albumByName(name)?.let { return it }
    return null
}
