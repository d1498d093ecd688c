package ru.daldevik.app.ui

import ru.daldevik.app.data.createAlbum

/**
 * Создаёт альбом и возвращает его id.
 */
internal fun AppState.createAlbumId(name: String): Long = db.createAlbum(name)
