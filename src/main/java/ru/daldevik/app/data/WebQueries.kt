/*
 * Keeps a local record of published photo albums in two SQLite tables: web_albums holds one row
 * per code with its key, link, expiry and totals, and web_album_files holds the paths uploaded
 * under that code. saveWebAlbum writes both tables inside one transaction, replacing the album row
 * and its whole path list. The readers map rows through Cursor.toWebAlbum, which relies on the
 * shared SELECT column order. forgetWebAlbum deletes the paths before the album row, also in one
 * transaction.
 */
package ru.daldevik.app.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.util.Locale

// ══════════════════════════════════════════════════════════════
//  Публичные фото-альбомы — локальный реестр ссылок и ключей.
// ══════════════════════════════════════════════════════════════

/** Сохранить выпущенный публичный альбом + список выложенных путей. */
fun Db.saveWebAlbum(
    code: String, adminKey: String, url: String,
    title: String = "", favName: String = "",
    expiresTs: Long? = null, files: Int = 0, bytes: Long = 0L,
    paths: List<Triple<String, String, Long>> = emptyList(),
) = transaction {
    ContentValues().apply {
        put("code", code)
        put("admin_key", adminKey)
        put("url", url)
        put("title", title)
        put("fav_name", favName)
        // Stored in seconds, not milliseconds, and reset on every save, so saving an existing code
        // again moves it to the top of webAlbums.
        put("created_ts", System.currentTimeMillis() / 1000)
        if (expiresTs == null) putNull("expires_ts") else put("expires_ts", expiresTs)
        put("files", files)
        put("bytes", bytes)
    }.let { v -> it.insertWithOnConflict("web_albums", null, v, SQLiteDatabase.CONFLICT_REPLACE) }
    // Deleting the old rows first makes the new list replace the old one instead of merging with
    // it; an empty paths list leaves the album with no paths.
    it.delete("web_album_files", "code = ?", arrayOf(code))
    for ((path, sha1, size) in paths) {
        ContentValues().apply {
            put("code", code)
            put("path", path)
            put("sha1", sha1)
            put("size", size)
        }.let { v -> it.insertWithOnConflict("web_album_files", null, v, SQLiteDatabase.CONFLICT_REPLACE) }
    }
}

/** Обновить срок жизни альбома; null сбрасывает срок. */
fun Db.setWebAlbumExpires(code: String, expiresTs: Long?) {
    ContentValues().apply {
        // putNull is needed so that null clears the stored expiry instead of leaving the column
        // unchanged.
        if (expiresTs == null) putNull("expires_ts") else put("expires_ts", expiresTs)
    }.let { w.update("web_albums", it, "code = ?", arrayOf(code)) }
}

fun Db.webAlbums(): List<WebAlbum> = r.rawQuery(
    "SELECT code, admin_key, url, title, fav_name, created_ts, expires_ts, files, bytes " +
        "FROM web_albums ORDER BY created_ts DESC", null).use { c ->
    buildList { while (c.moveToNext()) add(c.toWebAlbum()) }
}

fun Db.webAlbum(code: String): WebAlbum? = r.rawQuery(
    "SELECT code, admin_key, url, title, fav_name, created_ts, expires_ts, files, bytes " +
        "FROM web_albums WHERE code = ?", arrayOf(code)).use { c ->
    if (c.moveToNext()) c.toWebAlbum() else null
}

/** Публичный альбом по имени фаворита (без учёта регистра). */
fun Db.webAlbumForFav(name: String): WebAlbum? {
    val key = name.lowercase(Locale.ROOT)
    // Loads every album and compares lowercased names, so when several albums match, the one with
    // the newest created_ts wins because webAlbums sorts in descending order.
    return webAlbums().firstOrNull { it.favName.lowercase(Locale.ROOT) == key }
}

/** Пути, выложенные в этот альбом. */
fun Db.webAlbumPaths(code: String): List<String> = r.rawQuery(
    "SELECT path FROM web_album_files WHERE code = ? ORDER BY path",
    arrayOf(code),
).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

/** Забыть альбом локально. */
fun Db.forgetWebAlbum(code: String) = transaction {
    it.delete("web_album_files", "code = ?", arrayOf(code))
    it.delete("web_albums", "code = ?", arrayOf(code))
}

/**
 * Column indexes follow the SELECT order in webAlbums and webAlbum; each null text column except
 * code becomes "", and a null expires_ts stays null.
 */
private fun Cursor.toWebAlbum() = WebAlbum(
    code = getString(0),
    adminKey = getString(1).orEmpty(),
    url = getString(2).orEmpty(),
    title = getString(3).orEmpty(),
    favName = getString(4).orEmpty(),
    createdTs = getLong(5),
    expiresTs = if (isNull(6)) null else getLong(6),
    files = getInt(7),
    bytes = getLong(8),
)
