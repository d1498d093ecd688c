/*
 * Keeps the media index in SQLite for each scanned root and serves every screen that reads from
 * it: scan generations, metadata backfill, tree counters, junk, dedup candidates, albums and the
 * organize log. Writes go through w and reads through r, and multi-row writes run inside
 * transaction. Most file lists go through query, which appends a JOIN/WHERE/ORDER tail to one
 * fixed column list. Many queries repeat one junk rule: a manual verdict in junk_marks beats the
 * automatic files.junk, a missing value counts as 0, and a file in favorites is never junk. A scan
 * is expected to call getOrCreateRoot, then beginScan, and finally sweepMissing with the
 * generation that beginScan returned.
 */
package ru.daldevik.app.data

import android.content.ContentValues
import ru.daldevik.app.core.Dates
import ru.daldevik.app.core.Junk
import ru.daldevik.app.core.Kinds

// ---- корни ----

// One write transaction: the tree and the scan ask for the same new root at once, and the second
// must find the first one's row rather than fail on the unique path.
fun Db.getOrCreateRoot(path: String): Long = transaction {
    // The early return leaves the whole function with the existing id, so the insert below runs
    // only when no row has this exact path.
    r.rawQuery("SELECT id FROM roots WHERE path = ?", arrayOf(path)).use { c ->
        if (c.moveToFirst()) return c.getLong(0)
    }
    // SQLiteDatabase.insert returns the new rowid, or -1 if the insert fails. A new root starts at
    // generation 0, so its first beginScan yields 1.
    w.insert("roots", null, ContentValues().apply {
        put("path", path); put("gen", 0)
    })
}

/** Новое поколение прохода. Файлы, не задетые в проходе, останутся gen старого. */
fun Db.beginScan(rootId: Long): Long {
    // The increment comes first so the value read back is the new generation. For example, a root
    // at gen 4 gets 5, and every row with gen < 5 becomes a candidate for sweepMissing.
    w.execSQL("UPDATE roots SET gen = gen + 1 WHERE id = ?", arrayOf(rootId))
    // The id is bound as a string here, while execSQL above binds the Long. SQLite compares both
    // against the integer id.
    r.rawQuery("SELECT gen FROM roots WHERE id = ?", arrayOf(rootId.toString())).use {
        if (it.moveToFirst()) return it.getLong(0)
    }
    // строки корня нет — считаем поколение первым
    return 1L
}

/** Удалить файлы корня, которых не коснулся проход. Возвращает число удалённых. */
fun Db.sweepMissing(rootId: Long, gen: Long): Int {
    // Every file row that must survive has to carry gen >= the value passed here. Rows from older
    // generations of this root are deleted, and other roots are untouched. The return value is the
    // number of deleted rows.
    val n = w.delete("files", "root_id = ? AND gen < ?",
        arrayOf(rootId.toString(), gen.toString()))
    // The time is stored in whole seconds, and it is set even when nothing was deleted. lastScanTs
    // reads it back.
    w.execSQL("UPDATE roots SET last_scan_ts = ? WHERE id = ?",
        arrayOf<Any>(System.currentTimeMillis() / 1000, rootId))
    return n
}

/** Убрать звёзды с путей, которых больше нет в files. */
fun Db.pruneDeadFavorites(): Int =
    w.delete("favorites", "path NOT IN (SELECT path FROM files)", null)

/**
 * Moves rows of the other kind straight from pending to done, so pendingMeta and pendingCount stop
 * returning rows that have no metadata to read.
 */
fun Db.markOtherDone(rootId: Long) {
    w.execSQL("UPDATE files SET meta_ok = ? WHERE root_id = ? AND kind = ? AND meta_ok = ?",
        arrayOf<Any>(Schema.META_DONE, rootId, Kinds.OTHER, Schema.META_PENDING))
}

// ---- фоновая дочитка метаданных ----

fun Db.pendingMeta(rootId: Long, limit: Int = 200): List<FileRow> =
    query("WHERE f.root_id = ? AND f.meta_ok = ? ORDER BY f.kind DESC, f.id LIMIT ?",
        arrayOf(rootId.toString(), "0", limit.toString()))

/**
 * Stores what the photo reader extracted and takes the row out of the pending queue. When ok is
 * false the row is written with META_FAILED instead of META_DONE, so it is not picked up again.
 */
fun Db.setPhotoMeta(
    fileId: Long, shotTs: Long?, width: Int, height: Int,
    make: String, model: String, lat: Double?, lon: Double?,
    isScreenshot: Boolean, dhash: Long?, mtime: Long, nameTs: Long?,
    junk: Boolean = false, ok: Boolean = true,
) {
    // The year and month buckets come from the effective timestamp built from the name date, the
    // shot time and mtime. They are not taken from shotTs alone, so a photo without EXIF still
    // lands in the tree.
    val (y, m) = Dates.yearMonth(Dates.effectiveTs(nameTs, shotTs, mtime))
    // Width and height are written as given, and the nullable fields (shotTs, dhash, lat, lon) are
    // stored as SQL NULL when absent.
    w.execSQL(
        """UPDATE files SET shot_ts = ?, y = ?, m = ?, width = ?, height = ?, cam_make = ?,
           cam_model = ?, gps_lat = ?, gps_lon = ?, is_screenshot = ?, dhash = ?,
           junk = ?, meta_ok = ? WHERE id = ?""",
        arrayOf<Any?>(shotTs, y, m, width, height, make, model, lat, lon,
            if (isScreenshot) 1 else 0, dhash, if (junk) 1 else 0,
            if (ok) Schema.META_DONE else Schema.META_FAILED, fileId))
}

/**
 * This is the video counterpart of setPhotoMeta. It writes duration instead of camera and GPS
 * fields, and it does not touch is_screenshot or dhash.
 */
fun Db.setVideoMeta(
    fileId: Long, shotTs: Long?, duration: Double?, width: Int, height: Int, mtime: Long,
    nameTs: Long?, junk: Boolean = false, ok: Boolean = true,
) {
    // The bucket rule is the same as for photos, so the tree groups photos and videos by the same
    // year and month.
    val (y, m) = Dates.yearMonth(Dates.effectiveTs(nameTs, shotTs, mtime))
    w.execSQL(
        "UPDATE files SET shot_ts = ?, y = ?, m = ?, duration = ?, width = ?, height = ?, junk = ?, meta_ok = ? WHERE id = ?",
        arrayOf<Any?>(shotTs, y, m, duration, width, height, if (junk) 1 else 0,
            if (ok) Schema.META_DONE else Schema.META_FAILED, fileId))
}

// ---- экран узла ----

fun Db.lastScanTs(rootId: Long): Long =
    r.rawQuery("SELECT last_scan_ts FROM roots WHERE id = ?", arrayOf(rootId.toString())).use {
        // Returns 0 both when the root row is missing and when the root has never been swept.
        if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else 0L
    }

/**
 * Counts every file of the root, including junk and files that are still pending.
 */
fun Db.fileCount(rootId: Long): Int =
    r.rawQuery("SELECT COUNT(*) FROM files WHERE root_id = ?", arrayOf(rootId.toString())).use {
        if (it.moveToFirst()) it.getInt(0) else 0
    }

/**
 * The pending state is matched by the literal string "0", as in pendingMeta.
 */
fun Db.pendingCount(rootId: Long): Int =
    r.rawQuery("SELECT COUNT(*) FROM files WHERE root_id = ? AND meta_ok = ?",
        arrayOf(rootId.toString(), "0")).use {
        if (it.moveToFirst()) it.getInt(0) else 0
    }

/** Счётчики для дерева. Считаются на все типы файлов. */
fun Db.treeCounts(rootId: Long): Map<Triple<Int, Int, Int>, Int> {
    // Keys are (kind, y, m) and values are row counts after excluding effective junk.
    val out = HashMap<Triple<Int, Int, Int>, Int>()
    // Grouping happens in SQL, so each (kind, y, m) key appears once and the map assignment never
    // overwrites a value.
    r.rawQuery(
        """SELECT f.kind, f.y, f.m, COUNT(*) FROM files f WHERE f.root_id = ?
           AND NOT (COALESCE((SELECT jm.verdict FROM junk_marks jm WHERE jm.path = f.path), f.junk, 0) = 1 AND NOT EXISTS
                (SELECT 1 FROM favorites jf WHERE jf.path = f.path))
           GROUP BY f.kind, f.y, f.m""",
        arrayOf(rootId.toString())).use { c ->
        while (c.moveToNext()) {
            val y = c.getInt(1)
            // A group with y = 0 (no usable date) is dropped, so the counters can add up to less
            // than fileCount.
            if (y <= 0) continue      // файлы без года в дерево не попадают
            out[Triple(c.getInt(0), y, c.getInt(2))] = c.getInt(3)
        }
    }
    return out
}

/**
 * Counts distinct file rows, so a file starred in several albums still counts once.
 */
fun Db.favoriteTotal(rootId: Long): Int =
    r.rawQuery(
        "SELECT COUNT(*) FROM files f WHERE f.root_id = ? AND EXISTS (SELECT 1 FROM favorites fv WHERE fv.path = f.path)",
        arrayOf(rootId.toString())).use { if (it.moveToFirst()) it.getInt(0) else 0 }

/**
 * Uses the same junk exclusion as the tree, so this badge matches what filesScreenshots returns.
 */
fun Db.screenshotCount(rootId: Long): Int =
    r.rawQuery(
        """SELECT COUNT(*) FROM files f WHERE f.root_id = ? AND f.is_screenshot = 1
            AND NOT (COALESCE((SELECT jm.verdict FROM junk_marks jm WHERE jm.path = f.path), f.junk, 0) = 1 AND NOT EXISTS
                (SELECT 1 FROM favorites jf WHERE jf.path = f.path))""",
        arrayOf(rootId.toString())).use { if (it.moveToFirst()) it.getInt(0) else 0 }

/** Раздел «Камера»: устройства по числу снимков. (make, model, n); make/model могут быть '' . */
fun Db.cameras(rootId: Long): List<Triple<String, String, Int>> {
    // Rows are ordered by count descending. Junk is not excluded here, unlike the tree counters.
    val out = ArrayList<Triple<String, String, Int>>()
    // A row passes if either field is non-empty. For example, make 'X' with an empty model still
    // forms its own group.
    r.rawQuery(
        """SELECT cam_make, cam_model, COUNT(*) FROM files WHERE root_id = ?
             AND (cam_make <> '' OR cam_model <> '')
             GROUP BY cam_make, cam_model ORDER BY COUNT(*) DESC""",
        arrayOf(rootId.toString())).use { c ->
        while (c.moveToNext()) {
            // NULL values are turned into "", so callers can pass the pair straight to
            // filesByCamera.
            out += Triple(c.getString(0) ?: "", c.getString(1) ?: "", c.getInt(2))
        }
    }
    return out
}

/** Все медиа-файлы для построения событий: (id, ts). */
fun Db.eventPoints(rootId: Long): List<Pair<Long, Long>> {
    // Each timestamp falls back from name_ts to shot_ts to mtime, the same order that allMedia
    // sorts by.
    val out = ArrayList<Pair<Long, Long>>()
    // Only kinds 0 and 1 are included, and effective junk is excluded, so event grouping sees the
    // same media as the lists.
    r.rawQuery(
        """SELECT f.id, COALESCE(f.name_ts, f.shot_ts, f.mtime) FROM files f WHERE f.root_id = ?
             AND f.kind IN (0, 1)
             AND NOT (COALESCE((SELECT jm.verdict FROM junk_marks jm WHERE jm.path = f.path), f.junk, 0) = 1 AND NOT EXISTS
                (SELECT 1 FROM favorites jf WHERE jf.path = f.path))""",
        arrayOf(rootId.toString())).use { c ->
        while (c.moveToNext()) out += c.getLong(0) to c.getLong(1)
    }
    return out
}

/** Координаты для карты: (id, lat, lon) медиа с GPS. */
fun Db.gpsPoints(rootId: Long): List<Triple<Long, Double, Double>> {
    // Both coordinates must be non-null, so a row with only latitude is skipped.
    val out = ArrayList<Triple<Long, Double, Double>>()
    r.rawQuery(
        """SELECT f.id, f.gps_lat, f.gps_lon FROM files f WHERE f.root_id = ?
             AND f.gps_lat IS NOT NULL AND f.gps_lon IS NOT NULL
             AND NOT (COALESCE((SELECT jm.verdict FROM junk_marks jm WHERE jm.path = f.path), f.junk, 0) = 1 AND NOT EXISTS
                (SELECT 1 FROM favorites jf WHERE jf.path = f.path))""",
        arrayOf(rootId.toString())).use { c ->
        while (c.moveToNext()) out += Triple(c.getLong(0), c.getDouble(1), c.getDouble(2))
    }
    return out
}

// ---- менеджер файлов ----

/** Убрать записи файлов по путям. */
fun Db.removeFiles(paths: List<String>) {
    // An empty list returns before a transaction is opened.
    if (paths.isEmpty()) return
    transaction {
        // Chunks of 900 keep each statement below SQLite's bound-parameter limit. For example,
        // 2000 paths become statements of 900, 900 and 200.
        for (chunk in paths.chunked(900)) {
            val ph = chunk.joinToString(",") { "?" }
            val a = chunk.toTypedArray()
            w.execSQL("DELETE FROM files WHERE path IN ($ph)", a)
            // звёзды удаляемых путей тоже убираем
            w.execSQL("DELETE FROM favorites WHERE path IN ($ph)", a)
        }
    }
}

/** Переписать путь, имя и name_ts файла после переноса. */
fun Db.moveFile(src: String, dst: String) {
    // The name is the part after the last '/'. For "/a/b/IMG_1.jpg" that is "IMG_1.jpg", and a
    // path without '/' is used whole.
    val name = dst.substringAfterLast('/')
    // The name date is recomputed from the new name. It becomes null if the new name carries no
    // date.
    val nts = Dates.tsFromName(name)
    // The lowercase copy is kept in step with name for case-insensitive lookups.
    w.execSQL("UPDATE files SET path = ?, name = ?, name_lc = ?, name_ts = ? WHERE path = ?",
        arrayOf<Any?>(dst, name, name.lowercase(), nts, src))
    // звезда и вердикт липнут к пути: при переносе за ним следом
    w.execSQL("UPDATE OR REPLACE favorites SET path = ? WHERE path = ?", arrayOf(dst, src))
    // OR REPLACE means that if the new path collides with a uniqueness constraint, the conflicting
    // existing row is deleted instead of the update failing.
    w.execSQL("UPDATE OR REPLACE junk_marks SET path = ? WHERE path = ?", arrayOf(dst, src))
}

/** Обновить mtime/size после правки файла. */
fun Db.touchFile(path: String, mtime: Long, size: Long) {
    // Only mtime and size change. The path, the hashes and the metadata state stay as they were.
    w.execSQL("UPDATE files SET mtime = ?, size = ? WHERE path = ?", arrayOf<Any>(mtime, size, path))
}

// ---- медиа для упорядочивания ----

fun Db.allMedia(rootId: Long): List<FileRow> =
    query(
        """WHERE f.root_id = ? AND f.kind IN (0, 1)
             AND NOT (COALESCE((SELECT jm.verdict FROM junk_marks jm WHERE jm.path = f.path), f.junk, 0) = 1 AND NOT EXISTS
                (SELECT 1 FROM favorites jf WHERE jf.path = f.path))
           ORDER BY COALESCE(f.name_ts, f.shot_ts, f.mtime)""",
        arrayOf(rootId.toString()))

// ---- журнал упорядочивания (отмена: обратные move) ----

fun Db.recordOrganize(rootId: Long, target: String, moves: List<Pair<String, String>>): Long =
    transaction {
        // The batch row is written first because its rowid links every move row below. The moved
        // field records moves.size as passed in.
        val batch = w.insert("organize_batches", null, ContentValues().apply {
            put("ts", System.currentTimeMillis() / 1000)
            put("root_id", rootId); put("target", target); put("moved", moves.size)
        })
        // One compiled statement is reused for the whole list. clearBindings resets it before each
        // move is bound.
        w.compileStatement(
            "INSERT INTO organize_moves (batch_id, src, dst) VALUES (?, ?, ?)").use { st ->
            for ((src, dst) in moves) {
                st.clearBindings()
                st.bindLong(1, batch); st.bindString(2, src); st.bindString(3, dst)
                st.executeInsert()
                // The index row is rewritten in the same transaction as the log entry, so the log
                // and files change together.
                moveFile(src, dst)
            }
        }
        // The batch id is the transaction's result, and callers use it for undo through
        // organizeMoves.
        batch
    }

/**
 * The highest id is the most recent batch of this root. The result is null when the root has no
 * batches.
 */
fun Db.lastOrganizeBatch(rootId: Long): OrganizeBatch? =
    r.rawQuery(
        "SELECT id, ts, target, moved FROM organize_batches WHERE root_id = ? ORDER BY id DESC LIMIT 1",
        arrayOf(rootId.toString())).use {
        if (it.moveToFirst()) {
            OrganizeBatch(it.getLong(0), it.getLong(1), it.getString(2) ?: "", it.getInt(3))
        } else null
    }

/**
 * Returns (src, dst) pairs as recorded. An undo applies them in reverse, moving dst back to src.
 */
fun Db.organizeMoves(batchId: Long): List<Pair<String, String>> {
    val out = ArrayList<Pair<String, String>>()
    r.rawQuery("SELECT src, dst FROM organize_moves WHERE batch_id = ?", arrayOf(batchId.toString()))
        .use { c -> while (c.moveToNext()) out += c.getString(0) to c.getString(1) }
    return out
}

/**
 * Deletes only the organize_batches row with this id.
 */
fun Db.deleteOrganizeBatch(batchId: Long) {
    w.execSQL("DELETE FROM organize_batches WHERE id = ?", arrayOf(batchId))
}

// ---- раздел «Мусор» ----

/** Счётчики мусора по kind: {0: видео, 1: фото}. Считается в точности как список. */
fun Db.junkCounts(rootId: Long): Map<Int, Int> {
    // This is the positive form of the junk rule used by filesJunk, so the counts match the list.
    // A kind with no junk is absent from the map and does not map to 0.
    val out = HashMap<Int, Int>()
    r.rawQuery(
        """SELECT f.kind, COUNT(*) FROM files f WHERE f.root_id = ? AND f.kind IN (0, 1)
            AND (COALESCE((SELECT jm.verdict FROM junk_marks jm WHERE jm.path = f.path), f.junk, 0) = 1 AND NOT EXISTS
                (SELECT 1 FROM favorites jf WHERE jf.path = f.path))
               GROUP BY f.kind""",
        arrayOf(rootId.toString())).use { c ->
        while (c.moveToNext()) out[c.getInt(0)] = c.getInt(1)
    }
    return out
}

/**
 * Only kinds 0 and 1 are listed. A null kind shows both, and the order comes from Schema.orderBy.
 */
fun Db.filesJunk(rootId: Long, kind: Int?, sort: String): List<FileRow> {
    val cond = StringBuilder(
        """f.root_id = ? AND f.kind IN (0, 1)
           AND (COALESCE((SELECT jm.verdict FROM junk_marks jm WHERE jm.path = f.path), f.junk, 0) = 1 AND NOT EXISTS
                (SELECT 1 FROM favorites jf WHERE jf.path = f.path))""")
    val args = ArrayList<String>()
    args += rootId.toString()
    if (kind != null) { cond.append(" AND f.kind = ?"); args += kind.toString() }
    return query("WHERE $cond ORDER BY ${Schema.orderBy(sort)}", args.toTypedArray())
}

/**
 * Записать вердикт вручную. verdict=false снимает авто-отметку «мусор»
 * для этого пути.
 */
fun Db.setJunkMarks(paths: List<String>, verdict: Boolean) {
    if (paths.isEmpty()) return
    val now = System.currentTimeMillis() / 1000
    transaction {
        // OR REPLACE lets a later verdict for the same path overwrite the earlier one. Every row
        // in the call gets the same ts.
        w.compileStatement("INSERT OR REPLACE INTO junk_marks (path, verdict, ts) VALUES (?, ?, ?)").use { st ->
            for (p in paths) {
                st.clearBindings()
                st.bindString(1, p); st.bindLong(2, if (verdict) 1L else 0L); st.bindLong(3, now)
                st.executeInsert()
            }
        }
    }
}

/** Вердикт по пути или null, если вердикта нет (авто-правило решает само). */
fun Db.junkMark(path: String): Int? =
    r.rawQuery("SELECT verdict FROM junk_marks WHERE path = ?", arrayOf(path)).use {
        // Returns the stored verdict as an int, or null when there is no row, in which case
        // files.junk decides.
        if (it.moveToFirst()) it.getInt(0) else null
    }

/**
 * Counts every verdict in all roots.
 */
fun Db.junkMarkCount(): Int =
    r.rawQuery("SELECT COUNT(*) FROM junk_marks", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }

/** Убрать вердикты путей, которых больше нет в files. */
fun Db.pruneDeadJunkMarks(): Int =
    w.delete("junk_marks", "path NOT IN (SELECT path FROM files)", null)

/**
 * Посчитать вердикт для файлов корня, у которых junk ещё не задан (junk IS NULL).
 * Возвращает число обработанных строк.
 */
fun Db.backfillJunk(rootId: Long): Int {
    // This local snapshot row holds just the columns the junk and screenshot rules need.
    data class Row(val id: Long, val path: String, val name: String, val kind: Int,
                   val size: Long, val shotTs: Long?, val duration: Double?,
                   val w: Int, val h: Int, val make: String, val hasGps: Boolean,
                   val wasScreenshot: Boolean)

    // All pending rows are read into memory first, so the cursor is closed before the update
    // transaction starts.
    val pending = ArrayList<Row>()
    r.rawQuery(
        """SELECT id, path, name, kind, size, shot_ts, duration, width, height,
                  cam_make, gps_lat, is_screenshot
             FROM files WHERE root_id = ? AND junk IS NULL""",
        arrayOf(rootId.toString())).use { c ->
        while (c.moveToNext()) pending += Row(
            c.getLong(0), c.getString(1), c.getString(2), c.getInt(3), c.getLong(4),
            if (c.isNull(5)) null else c.getLong(5),
            if (c.isNull(6)) null else c.getDouble(6),
            c.getInt(7), c.getInt(8), c.getString(9) ?: "",
            !c.isNull(10), c.getInt(11) != 0)
    }
    // Only rows whose junk IS NULL are handled, so a second call does nothing until new rows
    // arrive.
    if (pending.isEmpty()) return 0

    // The same compiled statement serves every row. Each update sets junk and is_screenshot
    // together.
    transaction {
        w.compileStatement("UPDATE files SET junk = ?, is_screenshot = ? WHERE id = ?").use { st ->
            for (x in pending) {
                // признак скриншота пересчитывается только для kind == 1
                val scr = x.kind == Kinds.PHOTO && Kinds.isScreenshot(x.name, x.make, x.w, x.h, x.path)
                // The verdict receives the freshly computed screenshot flag. For a non-photo that
                // flag is false, so is_screenshot is written as 0.
                val junk = Junk.verdict(x.kind, x.name, x.size, x.duration, x.w, x.h,
                    x.make, x.shotTs, x.hasGps, scr, x.path)
                st.clearBindings()
                // Booleans are stored as 1 and 0, matching the = 1 checks in the junk and
                // screenshot queries.
                st.bindLong(1, if (junk) 1L else 0L); st.bindLong(2, if (scr) 1L else 0L)
                st.bindLong(3, x.id)
                st.executeUpdateDelete()
            }
        }
    }
    return pending.size
}

/**
 * Заполнить name_ts (и y/m) для всех строк, где дату удаётся взять из имени файла.
 * Возвращает число обновлённых строк.
 */
fun Db.backfillNameTs(): Int {
    // Scans files in every root, not only one.
    data class Row(val id: Long, val name: String, val shotTs: Long?, val mtime: Long)

    val pending = ArrayList<Row>()
    // A NULL shot_ts is kept as null, so effectiveTs can fall back to mtime.
    r.rawQuery("SELECT id, name, shot_ts, mtime FROM files", null).use { c ->
        while (c.moveToNext()) pending += Row(c.getLong(0), c.getString(1),
            if (c.isNull(2)) null else c.getLong(2), c.getLong(3))
    }
    if (pending.isEmpty()) return 0

    var changed = 0
    transaction {
        w.compileStatement("UPDATE files SET name_ts = ?, y = ?, m = ? WHERE id = ?").use { st ->
            for (x in pending) {
                // Names without a recognizable date are skipped and keep their current name_ts, y
                // and m.
                val ts = Dates.tsFromName(x.name) ?: continue
                // The name date is passed first, so it decides the year and month whenever it
                // exists.
                val (y, m) = Dates.yearMonth(Dates.effectiveTs(ts, x.shotTs, x.mtime))
                st.clearBindings()
                st.bindLong(1, ts); st.bindLong(2, y.toLong()); st.bindLong(3, m.toLong())
                st.bindLong(4, x.id)
                st.executeUpdateDelete()
                // Counts only rows that received a name date, not every row that was scanned.
                changed++
            }
        }
    }
    return changed
}

// ---- дедупликация ----

/** (id, size) фото и видео корня. */
fun Db.mediaSizes(rootId: Long): List<Pair<Long, Long>> {
    // Returns every photo and video, including junk, so the size grouping sees all possible
    // duplicates.
    val out = ArrayList<Pair<Long, Long>>()
    r.rawQuery("SELECT id, size FROM files WHERE root_id = ? AND kind IN (0, 1)",
        arrayOf(rootId.toString())).use { c ->
        while (c.moveToNext()) out += c.getLong(0) to c.getLong(1)
    }
    return out
}

/** (id, sha1) для кандидатов в дубли; отсутствующий sha1 — пустая строка. */
fun Db.sha1Pairs(ids: List<Long>): List<Pair<Long, String>> {
    // Ids with no row are simply absent from the result, and the order follows SQLite, not the
    // input.
    val out = ArrayList<Pair<Long, String>>(ids.size)
    for (chunk in ids.chunked(900)) {
        val ph = chunk.joinToString(",") { "?" }
        r.rawQuery("SELECT id, sha1 FROM files WHERE id IN ($ph)",
            chunk.map { it.toString() }.toTypedArray()).use { c ->
            while (c.moveToNext()) out += c.getLong(0) to (c.getString(1) ?: "")
        }
    }
    return out
}

/**
 * The hash is written as given and keyed by id.
 */
fun Db.setSha1(fileId: Long, sha1: String) {
    w.execSQL("UPDATE files SET sha1 = ? WHERE id = ?", arrayOf<Any>(sha1, fileId))
}

/**
 * Only rows that have a stored dhash are returned, and junk is not excluded.
 */
fun Db.dhashPairs(rootId: Long): List<Pair<Long, Long>> {
    val out = ArrayList<Pair<Long, Long>>()
    r.rawQuery("SELECT id, dhash FROM files WHERE root_id = ? AND dhash IS NOT NULL",
        arrayOf(rootId.toString())).use { c ->
        while (c.moveToNext()) out += c.getLong(0) to c.getLong(1)
    }
    return out
}

// ---- избранное и альбомы ----

/** Создать альбом с уникальным именем (без регистра). Возвращает id (0 если имя пустое). */
fun Db.createAlbum(name: String): Long {
    // Names are trimmed, and a blank name gives 0, which addToAlbum rejects through its albumId <=
    // 0 guard.
    val n = name.trim()
    if (n.isEmpty()) return 0L
    // Names are matched case-insensitively, so "Trip " returns the id of an existing "trip"
    // instead of creating a second album.
    albumByName(n)?.let { return it.id }
    return w.insert("fav_albums", null, ContentValues().apply {
        put("name", n); put("ts", System.currentTimeMillis() / 1000)
    })
}

fun Db.albumByName(name: String): Album? {
    // Loads every album and compares lowercased, trimmed names in Kotlin, not in SQL.
    val n = name.trim().lowercase()
    return allAlbums().firstOrNull { it.name.lowercase() == n }
}

fun Db.allAlbums(): List<Album> {
    val out = ArrayList<Album>()
    r.rawQuery("SELECT id, name FROM fav_albums", null).use { c ->
        while (c.moveToNext()) out += Album(c.getLong(0), c.getString(1))
    }
    // Albums are sorted case-insensitively in memory.
    return out.sortedBy { it.name.lowercase() }
}

fun Db.renameAlbum(albumId: Long, name: String) {
    val n = name.trim()
    // Blank names are ignored. Names are not checked for uniqueness here.
    if (n.isEmpty()) return
    w.execSQL("UPDATE fav_albums SET name = ? WHERE id = ?", arrayOf<Any>(n, albumId))
}

/**
 * Deletes only the fav_albums row.
 */
fun Db.deleteAlbum(albumId: Long) {
    w.execSQL("DELETE FROM fav_albums WHERE id = ?", arrayOf(albumId))
}

/** Добавить пути в альбом; повторные пары пропускаются (INSERT OR IGNORE). */
fun Db.addToAlbum(paths: List<String>, albumId: Long) {
    // Guards against an empty list and the 0 id that createAlbum returns for a blank name.
    if (paths.isEmpty() || albumId <= 0) return
    val now = System.currentTimeMillis() / 1000
    transaction {
        w.compileStatement(
            "INSERT OR IGNORE INTO favorites (path, album_id, ts) VALUES (?, ?, ?)").use { st ->
            for (p in paths) { st.clearBindings(); st.bindString(1, p); st.bindLong(2, albumId)
                st.bindLong(3, now); st.executeInsert() }
        }
    }
}

fun Db.removeFromAlbum(paths: List<String>, albumId: Long) {
    if (paths.isEmpty()) return
    transaction {
        for (chunk in paths.chunked(900)) {
            val ph = chunk.joinToString(",") { "?" }
            // The album id is bound first, followed by the chunk's paths, to match the placeholder
            // order.
            w.execSQL("DELETE FROM favorites WHERE album_id = ? AND path IN ($ph)",
                (listOf(albumId.toString()) + chunk).toTypedArray())
        }
    }
}

/** Снять пути со всех альбомов. Трогает только избранное. */
fun Db.removeFromAllAlbums(paths: List<String>) {
    // Deletes every favorites row for these paths, whatever the album. It does not touch files or
    // junk_marks.
    if (paths.isEmpty()) return
    transaction {
        for (chunk in paths.chunked(900)) {
            val ph = chunk.joinToString(",") { "?" }
            w.execSQL("DELETE FROM favorites WHERE path IN ($ph)", chunk.toTypedArray())
        }
    }
}

/** Альбомы, в которые попали ВСЕ пути (для тумблера в листе выбора). */
fun Db.albumsForPaths(paths: List<String>): Set<Long> {
    // An empty input returns the empty set, so no toggle shows as on.
    if (paths.isEmpty()) return emptySet()
    // Counts are summed across chunks. COUNT(DISTINCT path) counts each path once per album within
    // a chunk.
    val counts = HashMap<Long, Int>()     // albumId -> сколько из путей в нём
    for (chunk in paths.chunked(900)) {
        val ph = chunk.joinToString(",") { "?" }
        r.rawQuery(
            "SELECT album_id, COUNT(DISTINCT path) FROM favorites WHERE path IN ($ph) GROUP BY album_id",
            chunk.toTypedArray()).use { c ->
            while (c.moveToNext()) counts[c.getLong(0)] = (counts[c.getLong(0)] ?: 0) + c.getInt(1)
        }
    }
    // An album is kept only if it contains every path. For example, with 3 paths, an album holding
    // 3 qualifies and one holding 2 does not.
    return counts.filter { it.value == paths.size }.keys
}

/** Альбомы с числом найденных в корне файлов. */
fun Db.albums(rootId: Long): List<Album> {
    // The LEFT JOINs keep empty albums with a count of 0. COUNT(f.id) counts only favorites whose
    // file is in this root.
    val out = ArrayList<Album>()
    r.rawQuery(
        """SELECT a.id, a.name, COUNT(f.id)
           FROM fav_albums a
           LEFT JOIN favorites fv ON fv.album_id = a.id
           LEFT JOIN files f ON f.path = fv.path AND f.root_id = ?
           GROUP BY a.id ORDER BY a.name""",
        arrayOf(rootId.toString())).use { c ->
        while (c.moveToNext()) out += Album(c.getLong(0), c.getString(1), c.getInt(2))
    }
    return out
}

/** Файлы корня со звездой в любом альбоме. */
fun Db.filesFavorite(rootId: Long, sort: String): List<FileRow> =
    query(
        """WHERE f.root_id = ? AND EXISTS (SELECT 1 FROM favorites fv WHERE fv.path = f.path)
           ORDER BY ${Schema.orderBy(sort)}""",
        arrayOf(rootId.toString()))

/** Содержимое альбома. */
fun Db.filesInAlbum(rootId: Long, albumId: Long, sort: String): List<FileRow> =
    query(
        """JOIN favorites fv ON fv.path = f.path WHERE f.root_id = ? AND fv.album_id = ?
           ORDER BY ${Schema.orderBy(sort)}""",
        arrayOf(rootId.toString(), albumId.toString()))

/** Папка камеры: все файлы устройства (make, model). */
fun Db.filesByCamera(rootId: Long, make: String, model: String, sort: String): List<FileRow> =
    query(
        """WHERE f.root_id = ? AND f.cam_make = ? AND f.cam_model = ?
           ORDER BY ${Schema.orderBy(sort)}""",
        arrayOf(rootId.toString(), make, model))

/** Папка по kind; год и месяц — необязательные фильтры. */
fun Db.filesByKind(rootId: Long, kind: Int, year: Int? = null, month: Int? = null, sort: String): List<FileRow> {
    // Junk is excluded here, but favorites stay visible even when they are marked junk.
    val cond = StringBuilder(
        """f.root_id = ? AND f.kind = ? AND NOT (COALESCE((SELECT jm.verdict FROM junk_marks jm WHERE jm.path = f.path), f.junk, 0) = 1 AND NOT EXISTS
                (SELECT 1 FROM favorites jf WHERE jf.path = f.path))""")
    val args = ArrayList<String>()
    args += rootId.toString(); args += kind.toString()
    // Year and month are separate optional filters. A month without a year matches that month in
    // every year.
    if (year != null) { cond.append(" AND f.y = ?"); args += year.toString() }
    if (month != null) { cond.append(" AND f.m = ?"); args += month.toString() }
    return query("WHERE $cond ORDER BY ${Schema.orderBy(sort)}", args.toTypedArray())
}

// ---- раздел «Камера» ----

/** Счётчики для поддерева «Камера»: (kind, y, m) -> n, без скриншотов и мусора. */
fun Db.cameraCounts(rootId: Long): Map<Triple<Int, Int, Int>, Int> {
    // A camera file is a photo or video that is not a screenshot and is either under a /DCIM/
    // folder or has a non-empty make.
    val out = HashMap<Triple<Int, Int, Int>, Int>()
    r.rawQuery(
        """SELECT f.kind, f.y, f.m, COUNT(*) FROM files f WHERE f.root_id = ?
             AND f.kind IN (0, 1) AND f.is_screenshot = 0 AND (f.path LIKE '%/DCIM/%' OR f.cam_make <> '')
             AND NOT (COALESCE((SELECT jm.verdict FROM junk_marks jm WHERE jm.path = f.path), f.junk, 0) = 1 AND NOT EXISTS
                (SELECT 1 FROM favorites jf WHERE jf.path = f.path))
           GROUP BY f.kind, f.y, f.m""",
        arrayOf(rootId.toString())).use { c ->
        while (c.moveToNext()) {
            // Undated groups are dropped, as in treeCounts.
            val y = c.getInt(1); if (y <= 0) continue
            out[Triple(c.getInt(0), y, c.getInt(2))] = c.getInt(3)
        }
    }
    return out
}

/** Камерные медиа; kind, год и месяц — необязательные фильтры (null — без фильтра). */
fun Db.filesCamera(rootId: Long, kind: Int?, year: Int?, month: Int?, sort: String): List<FileRow> {
    // Камера = DCIM или известный производитель, без скриншотов и мусора
    val cond = StringBuilder(
        """f.root_id = ? AND f.kind IN (0, 1) AND f.is_screenshot = 0 AND (f.path LIKE '%/DCIM/%' OR f.cam_make <> '')
           AND NOT (COALESCE((SELECT jm.verdict FROM junk_marks jm WHERE jm.path = f.path), f.junk, 0) = 1 AND NOT EXISTS
                (SELECT 1 FROM favorites jf WHERE jf.path = f.path))""")
    // Uses the same camera and junk conditions as cameraCounts, so opening a counter lists exactly
    // its files.
    val args = ArrayList<String>()
    args += rootId.toString()
    // Each non-null filter adds one condition and one argument, which keeps the placeholders and
    // args in the same order.
    if (kind != null) { cond.append(" AND f.kind = ?"); args += kind.toString() }
    if (year != null) { cond.append(" AND f.y = ?"); args += year.toString() }
    if (month != null) { cond.append(" AND f.m = ?"); args += month.toString() }
    return query("WHERE $cond ORDER BY ${Schema.orderBy(sort)}", args.toTypedArray())
}

/** Скриншоты корня без мусора. */
fun Db.filesScreenshots(rootId: Long, sort: String): List<FileRow> =
    query(
        """WHERE f.root_id = ? AND f.is_screenshot = 1
             AND NOT (COALESCE((SELECT jm.verdict FROM junk_marks jm WHERE jm.path = f.path), f.junk, 0) = 1 AND NOT EXISTS
                (SELECT 1 FROM favorites jf WHERE jf.path = f.path))
           ORDER BY ${Schema.orderBy(sort)}""",
        arrayOf(rootId.toString()))

/** Файлы по списку id, пачками по 900. */
fun Db.filesByIds(ids: List<Long>, sort: String): List<FileRow> {
    // An empty input returns before any query runs.
    if (ids.isEmpty()) return emptyList()
    val out = ArrayList<FileRow>(ids.size)
    // Each chunk is queried and sorted on its own, and the results are appended chunk by chunk.
    for (chunk in ids.chunked(900)) {
        val ph = chunk.joinToString(",") { "?" }
        out += query("WHERE f.id IN ($ph) ORDER BY ${Schema.orderBy(sort)}", chunk.map { it.toString() }.toTypedArray())
    }
    return out
}

/**
 * The path is matched exactly. The result is null when there is no row, and junk is not filtered.
 */
fun Db.fileByPath(path: String): FileRow? =
    query("WHERE f.path = ?", arrayOf(path)).firstOrNull()

// ---- маппинг ----

fun Db.query(tail: String, args: Array<String>): List<FileRow> {
    // The tail is appended right after FROM files f, so it may begin with a JOIN as well as with
    // WHERE. All arguments are bound as strings.
    val out = ArrayList<FileRow>()
    // The favorite and junk columns are computed per row. The junk column uses the same verdict,
    // auto flag and favorite-override rule as the filters.
    r.rawQuery(
        // порядок колонок — тот, что читает FileRow.from
        "SELECT f.id, f.path, f.name, f.kind, f.size, f.mtime, f.shot_ts, f.duration, " +
        "             f.name_ts, " +
        "             f.width, f.height, f.cam_make, f.cam_model, f.gps_lat, f.gps_lon, " +
        "             f.is_screenshot, f.dhash, f.sha1, f.media_id, f.volume, " +
        "             EXISTS (SELECT 1 FROM favorites fv WHERE fv.path = f.path) AS favorite, " +
        "             (COALESCE((SELECT jm.verdict FROM junk_marks jm WHERE jm.path = f.path), f.junk, 0) = 1 AND NOT EXISTS " +
        "                (SELECT 1 FROM favorites jf WHERE jf.path = f.path)) AS junk " +
        "             FROM files f $tail", args).use { c ->
        while (c.moveToNext()) out += FileRow.from(c)
    }
    return out
}
