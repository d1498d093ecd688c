/*
 * Saves albums and junk marks to a JSON file under the root folder, and reads that file back into
 * empty tables. Export reads albums, their favorites paths and all junk marks, then overwrites the
 * file. Import restores the albums and junk sections separately, each only when its table is
 * empty. Both paths log errors instead of throwing.
 */
package ru.daldevik.app.data

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Выгрузка решений человека в `<корень>/.diskview/favorites.json`: все альбомы
 * с путями их записей и все отметки разбора. Рядом кладётся `.nomedia`,
 * чтобы галерея не показывала служебную папку.
 */
object FavExport {

    private const val TAG = "DiskViewFav"
    const val DIR = ".diskview"
    const val FILE = "favorites.json"

    /**
     * For root "/sdcard" this gives "/sdcard/.diskview/favorites.json".
     */
    fun fileIn(rootPath: String): File = File(File(rootPath, DIR), FILE)

    /** Пишет все альбомы и все отметки разбора. */
    fun export(db: Db, rootPath: String) {
        if (rootPath.isBlank()) return
        try {
            val albums = JSONArray()
            db.allAlbums().forEach { album ->
                val paths = JSONArray()
                // One query runs per album. Sorting by path keeps the exported order stable
                // between runs.
                db.r.rawQuery(
                    "SELECT path FROM favorites WHERE album_id = ? ORDER BY path",
                    arrayOf(album.id.toString())
                ).use { c -> while (c.moveToNext()) paths.put(c.getString(0)) }
                albums.put(JSONObject().put("name", album.name).put("paths", paths))
            }
            val junk = JSONArray()
            db.r.rawQuery("SELECT path, verdict FROM junk_marks ORDER BY path", null).use { c ->
                while (c.moveToNext()) {
                    junk.put(JSONObject().put("path", c.getString(0)).put("verdict", c.getInt(1)))
                }
            }
            val file = fileIn(rootPath)
            file.parentFile?.mkdirs()
            File(file.parentFile, ".nomedia").let { if (!it.exists()) it.createNewFile() }
            // The file is written only after every query succeeds. A failure earlier on leaves any
            // previous file as it was. The layout is
            // {"albums":[{"name","paths"}],"junk":[{"path","verdict"}]}.
            file.writeText(JSONObject().put("albums", albums).put("junk", junk).toString())
        } catch (e: Exception) {
            Log.w(TAG, "не удалось выгрузить решения человека: $e")
        }
    }

    /**
     * Восстанавливает записи из файла — но только в пустые таблицы.
     * Возвращает число записей, залитых импортом (0 при ошибке).
     */
    fun importIfEmpty(db: Db, rootPath: String): Int {
        if (rootPath.isBlank()) return 0
        val file = fileIn(rootPath)
        if (!file.isFile) return 0
        var restored = 0
        try {
            val root = JSONObject(file.readText())
            var count = 0
            // Each section is checked on its own. If albums exist but junk_marks is empty, only
            // the junk section is restored.
            if (db.allAlbums().isEmpty()) count += importAlbums(db, root)
            if (db.junkMarkCount() == 0) count += importJunk(db, root)
            if (count > 0) Log.i(TAG, "решения восстановлены: $count записей")
            // This is assigned only after both imports finish. An exception midway returns 0, even
            // if some rows were already written.
            restored = count
        } catch (e: Exception) {
            Log.w(TAG, "не удалось прочитать решения: $e")
        }
        return restored
    }

    private fun importAlbums(db: Db, root: JSONObject): Int {
        val albums = root.optJSONArray("albums") ?: return 0
        var restored = 0
        for (i in 0 until albums.length()) {
            val o = albums.optJSONObject(i) ?: continue
            val name = o.optString("name").trim()
            // An entry with a blank name is skipped, together with its paths.
            if (name.isEmpty()) continue
            val id = db.createAlbum(name)
            // An album with no "paths" array is still created, but adds nothing to the count.
            val paths = o.optJSONArray("paths") ?: continue
            val list = (0 until paths.length()).map { paths.optString(it) }.filter { it.isNotBlank() }
            db.addToAlbum(list, id)
            // This counts the non-blank paths passed to addToAlbum.
            restored += list.size
        }
        return restored
    }

    private fun importJunk(db: Db, root: JSONObject): Int {
        val junk = root.optJSONArray("junk") ?: return 0
        val keep = mutableListOf<String>(); val rubbish = mutableListOf<String>()
        for (i in 0 until junk.length()) {
            val o = junk.optJSONObject(i) ?: continue
            val p = o.optString("path")
            if (p.isBlank()) continue
            // Only verdict 1 counts as rubbish. A missing verdict reads as 0 through optInt, so
            // that path is kept.
            if (o.optInt("verdict") == 1) rubbish += p else keep += p
        }
        db.setJunkMarks(keep, false)
        db.setJunkMarks(rubbish, true)
        return keep.size + rubbish.size
    }
}
