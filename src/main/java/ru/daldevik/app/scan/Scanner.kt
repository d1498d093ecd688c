package ru.daldevik.app.scan

import android.content.Context
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import java.io.File
import ru.daldevik.app.core.Junk
import ru.daldevik.app.core.Kinds
import ru.daldevik.app.data.Db
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.data.Schema
import ru.daldevik.app.data.SeenWriter
import ru.daldevik.app.data.backfillJunk
import ru.daldevik.app.data.backfillNameTs
import ru.daldevik.app.data.beginScan
import ru.daldevik.app.data.getOrCreateRoot
import ru.daldevik.app.data.markOtherDone
import ru.daldevik.app.data.pendingCount
import ru.daldevik.app.data.pendingMeta
import ru.daldevik.app.data.pruneDeadFavorites
import ru.daldevik.app.data.pruneDeadJunkMarks
import ru.daldevik.app.data.setPhotoMeta
import ru.daldevik.app.data.setVideoMeta
import ru.daldevik.app.data.sweepMissing
import ru.daldevik.app.files.Mode
import ru.daldevik.app.index.ImgHash
import ru.daldevik.app.thumbs.ThumbCache
import ru.daldevik.app.thumbs.ThumbSource

/** Полное сканирование пути: обход + мета + подчистка в одном проходе. */
class Scanner(
    private val ctx: Context,
    private val rootPath: String,
    /** Том MediaStore, ведающий rootPath (для чтения индекса). */
    private val volume: String,
    private val mode: Mode,
) {
    private val db = Db.get(ctx)
    private var found = 0
    /** The media list broke off in media-only mode, so it did not reach every file. */
    private var mediaCut = false

    /** Возвращает false, если прервано — тогда подчистка пропускается. */
    fun run(cancelled: () -> Boolean): Boolean {
        // Однократно подставляем дату из имени файла там, где её ещё нет.
        if (db.needNameTsBackfill) {
            // The flag is cleared only after the backfill returns, so a crash during it repeats
            // the backfill on the next run.
            val fixed = db.backfillNameTs()
            db.needNameTsBackfill = false
            Log.i(TAG, "дат из имени файла восстановлено: $fixed")
        }

        val rid = db.getOrCreateRoot(rootPath)
        val gen = db.beginScan(rootId = rid)
        val start = System.currentTimeMillis()
        // found counts only this run, and the sweep guard depends on that.
        found = 0

        ScanBus.publish(ScanProgress(phase = "walk"))
        // Both passes write through one writer tied to this scan generation. The sweep later
        // treats rows not stamped with gen as missing.
        SeenWriter(db, rid, gen).use { seen ->
            // 1) Сначала медиа через MediaStore — быстро и с метаданными.
            mediaPass(seen, cancelled)

            // 2) Затем — все файлы прямым обходом, только в полном режиме.
            if (!cancelled() && mode == Mode.ALL_FILES) {
                filePass(seen, cancelled)
            }
        }
        // An interrupted walk returns here, before the sweep, so files it never reached are not
        // marked missing.
        if (cancelled()) {
            ScanBus.publish(ScanProgress(phase = "idle"))
            return false
        }

        // 3) Подчистка: пометить исчезнувшие файлы. Не даём ей стереть всё.
        sweep(rid, gen)
        // This includes the sweep time, not just the walk.
        val walkSeconds = (System.currentTimeMillis() - start) / 1000.0
        ScanBus.lastWalkSeconds = walkSeconds
        Log.i(TAG, "обход $rootPath: файлов $found за %.1f с".format(walkSeconds))

        // 4) Прочитать метаданные для найденных файлов.
        runMeta(rid, cancelled)

        // 4b) Пересчитать признак «мусор».
        val junkN = db.backfillJunk(rid)
        if (junkN > 0) Log.i(TAG, "пересчитано вердиктов «мусор»: $junkN")

        // 5) Готово.
        ScanBus.publish(ScanProgress(phase = "done", found = found))
        ScanBus.markTreeDirty()
        return true
    }

    // ---- чтение метаданных ----------------------------------------------

    /** Читает метаданные ожидающих файлов пачками по 200 строк, каждая пачка — в одной транзакции. */
    private fun runMeta(rid: Long, cancelled: () -> Boolean) {
        val total = db.pendingCount(rid)
        if (total == 0) return
        ScanBus.publish(ScanProgress(phase = "meta", metaTotal = total))

        var done = 0
        var pending = 0 // строк, прочитанных после последней публикации прогресса

        // Меру экрана читаем один раз, а не на каждый файл.
        val screenSizes = Kinds.SCREEN_SIZES + deviceScreenSize()

        while (!cancelled()) {
            // Every row in a batch gets written, including on the failure path, so the next fetch
            // moves past it instead of returning the same rows.
            val rows = db.pendingMeta(rid, 200)
            if (rows.isEmpty()) break
            db.w.beginTransaction()
            try {
                for (r in rows) {
                    // Stopping mid-batch still commits the rows already written. The outer loop
                    // then sees the cancellation and ends.
                    if (cancelled()) break
                    try {
                        when (r.kind) {
                            Kinds.PHOTO -> photoMeta(r, screenSizes) // фото
                            Kinds.VIDEO -> videoMeta(r) // видео
                            else -> db.setVideoMeta(r.id, null, null, 0, 0, r.mtime, r.nameTs)
                        }
                    } catch (e: Exception) {
                        // Плохой/усечённый файл: помечаем, чтобы не переспрашивать вечно.
                        Log.w(TAG, "метаданные не прочитались: ${r.path}: $e")
                        // A failed read still stores mtime and nameTs, so the row keeps a fallback
                        // date.
                        db.setVideoMeta(r.id, null, null, 0, 0, r.mtime, r.nameTs, ok = false)
                    }
                    done++; pending++
                    if (pending >= META_COMMIT_EVERY) {
                        // Публикуем прогресс; пересчёт дерева — не чаще TREE_REFRESH_MS.
                        ScanBus.publish(ScanProgress(phase = "meta", metaDone = done, metaTotal = total))
                        val now = System.currentTimeMillis()
                        // lastTree is shared with report(), so walk and meta phases together
                        // refresh the tree at most once per TREE_REFRESH_MS.
                        if (now - lastTree >= TREE_REFRESH_MS) { lastTree = now; ScanBus.markTreeDirty() }
                        pending = 0
                    }
                }
                db.w.setTransactionSuccessful()
            } finally {
                db.w.endTransaction()
            }
        }
        ScanBus.publish(ScanProgress(phase = "meta", metaDone = done, metaTotal = total))
        Log.i(TAG, "метаданные прочитаны: $done из $total")
    }

    private fun photoMeta(r: FileRow, screenSizes: Set<Pair<Int, Int>>) {
        val p = PhotoMeta.read(ctx, r)
        // The fresh signal means making the thumbnail cannot be interrupted by scan cancellation.
        val thumb = ThumbSource.make(ctx, r, ThumbCache.THUMB_PX, CancellationSignal())
        val hash = thumb?.let { ImgHash.of(it) }
        // Скриншот узнаём по набору признаков, а не только по имени файла.
        val isScreen = Kinds.isScreenshot(
            name = r.name, camMake = p.make,
            width = p.width, height = p.height,
            path = r.path, screenSizes = screenSizes,
        )
        // Only the first element of the verdict is stored.
        val junk = Junk.photoVerdict(r.name, r.size, p.width, p.height, p.make, p.shotTs,
            p.lat != null && p.lon != null, isScreen, r.path)
        db.setPhotoMeta(r.id, p.shotTs, p.width, p.height, p.make, p.model,
            p.lat, p.lon, isScreen, hash, r.mtime, r.nameTs, junk.first)
    }

    private fun videoMeta(r: FileRow) {
        val v = VideoProbe.read(ctx, r)
        val junk = Junk.videoVerdict(r.name, r.size, v.duration, v.width, v.height, v.shotTs, r.path)
        db.setVideoMeta(r.id, v.shotTs, v.duration, v.width, v.height, r.mtime, r.nameTs, junk.first)
    }

    /** Размер дисплея устройства в пикселях. */
    private fun deviceScreenSize(): Pair<Int, Int> {
        val dm: DisplayMetrics = ctx.resources.displayMetrics
        return dm.widthPixels to dm.heightPixels
    }

    // ---- проход по MediaStore --------------------------------------------

    private fun mediaPass(seen: SeenWriter, cancelled: () -> Boolean) {
        // Если корень лежит ниже тома, берём только файлы под rootPath.
        val prefix = underPath()?.trimEnd('/')?.plus("/")
        try {
            val uri = MediaStore.Files.getContentUri(volume)
            val selection =
                "media_type IN (?, ?)"
            // These are the MediaStore media_type values for images (1) and videos (3).
            val args = arrayOf(
                "1", "3"
            )
            ctx.contentResolver.query(uri, MediaStoreWalker.projection(), selection, args, null)
                ?.use { c ->
                    while (c.moveToNext()) {
                        if (cancelled()) break
                        // Column indices are MediaStoreWalker's, which follow the order of its
                        // projection().
                        val size = c.getLong(MediaStoreWalker.IDX_SIZE)
                        // Zero-size and unknown-size rows are skipped.
                        if (size <= 0) continue
                        val name = c.getString(MediaStoreWalker.IDX_NAME) ?: continue
                        if (name.startsWith(".")) continue // файлы .nomedia и скрытые

                        // Полный путь берём прямо, а восстанавливаем только при его отсутствии.
                        val abs = if (!c.isNull(MediaStoreWalker.IDX_PATH)) {
                            c.getString(MediaStoreWalker.IDX_PATH)
                        } else {
                            val rel = c.getString(MediaStoreWalker.IDX_RELATIVE_PATH) ?: continue
                            MediaStoreWalker.reconstruct(volume, rel, name)
                        }
                        if (abs.isNullOrBlank()) continue
                        if (prefix != null && !abs.startsWith(prefix)) continue

                        // Предпочитаем явный media_type (1 = фото, 3 = видео); иначе — по MIME.
                        val mediaType = c.getInt(MediaStoreWalker.IDX_MEDIA_TYPE)
                        val kind = when (mediaType) {
                            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE -> Kinds.PHOTO
                            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> Kinds.VIDEO
                            else -> {
                                val mime = c.getString(MediaStoreWalker.IDX_MIME)
                                Kinds.classifyMime(mime, name)
                            }
                        }

                        val shotMs = if (c.isNull(MediaStoreWalker.IDX_DATE_TAKEN)) 0L
                            else c.getLong(MediaStoreWalker.IDX_DATE_TAKEN)
                        // MediaStore gives milliseconds and the database keeps seconds, for
                        // example 5_500 ms becomes 5. Zero or negative means no date.
                        val shotTs = if (shotMs > 0) shotMs / 1000 else null
                        var width = c.getInt(MediaStoreWalker.IDX_WIDTH)
                        var height = c.getInt(MediaStoreWalker.IDX_HEIGHT)
                        val orientation = if (c.isNull(MediaStoreWalker.IDX_ORIENTATION)) 0
                            else c.getInt(MediaStoreWalker.IDX_ORIENTATION)
                        // Повёрнутый кадр: меняем ширину и высоту местами.
                        if (orientation == 90 || orientation == 270) {
                            val w = width
                            width = height
                            height = w
                        }
                        val durMs = if (c.isNull(MediaStoreWalker.IDX_DURATION)) 0L
                            else c.getLong(MediaStoreWalker.IDX_DURATION)
                        // Duration is converted to fractional seconds, so 1_500 ms becomes 1.5.
                        // Zero becomes null.
                        val entry = MediaStoreWalker.Entry(
                            abs,
                            name,
                            kind,
                            size,
                            c.getLong(MediaStoreWalker.IDX_MTIME),
                            shotTs,
                            width,
                            height,
                            if (durMs > 0) durMs / 1000.0 else null,
                            c.getLong(MediaStoreWalker.IDX_ID),
                        )
                        seen.putMedia(
                            path = entry.path,
                            name = entry.name,
                            kind = entry.kind,
                            size = entry.size,
                            mtime = entry.mtime,
                            shotTs = entry.shotTs,
                            width = entry.width,
                            height = entry.height,
                            duration = entry.duration,
                            mediaId = entry.mediaId,
                            volume = volume,
                            metaOk = if (entry.complete) Schema.META_DONE else Schema.META_PENDING,
                        )
                        count()
                    }
                }
        } catch (e: SecurityException) {
            Log.w(TAG, "MediaStore недоступен: $e")
        } catch (e: Exception) { // намеренно широко: MediaStore может упасть
            Log.e(TAG, "проход по MediaStore сорвался", e)
            if (mode != Mode.ALL_FILES) mediaCut = true
        }
        // Runs after errors too, so the last count is always published.
        report()
    }

    // ---- проход по всем файлам (ядро) -------------------------------------

    private fun filePass(seen: SeenWriter, cancelled: () -> Boolean) {
        val root = File(rootPath)
        val stack = ArrayDeque<File>()
        stack.addLast(root)
        val seenReal = HashSet<String>()

        while (stack.isNotEmpty()) {
            if (cancelled()) { report(); return }
            // removeLast makes the walk depth-first.
            val dir = stack.removeLast()
            // canonicalPath resolves symlinks, so a directory reached by two routes is listed
            // once. If it throws, the unresolved path is used instead.
            val real = try { dir.canonicalPath } catch (_: Exception) { dir.absolutePath }
            if (!seenReal.add(real)) continue // цикл симлинков
            // Папки с .nomedia (кроме корня) пропускаем.
            if (dir != root && File(dir, ".nomedia").exists()) continue

            // listFiles returns null for unreadable directories. They are skipped without aborting
            // the walk.
            val children = dir.listFiles() ?: continue
            for (entry in children) {
                if (cancelled()) { report(); return }
                val name = entry.name
                try {
                    if (entry.isDirectory) {
                        if (!Kinds.shouldSkipDir(name, entry.absolutePath)) stack.addLast(entry)
                        continue
                    }
                    if (!entry.isFile) continue
                    val size = entry.length()
                    if (Kinds.shouldSkipFile(name, size)) continue
                    // File times are in milliseconds and are stored as seconds, for example
                    // 1_234_567 becomes 1_234.
                    val mtime = entry.lastModified() / 1000
                    seen.put(
                        path = entry.absolutePath,
                        name = entry.name,
                        kind = Kinds.classify(entry.name),
                        size = size,
                        mtime = mtime,
                    )
                    count()
                } catch (e: Exception) {
                    // Нечитаемый файл просто пропускаем; не сносим сканирование.
                }
            }
        }
        report()
    }

    /** Корень сканирования, если он лежит ниже тома, или null, если том. */
    private fun underPath(): String? {
        // If the volume is unknown, this gives null and no path filter is applied.
        val vol = Roots.volumes(ctx).firstOrNull { it.volume == volume }
        val volumePath = vol?.path
        return if (volumePath != null && volumePath != rootPath) rootPath else null
    }

    private fun count() {
        found++
        if (found % 300 == 0) report()
    }

    private var lastTree = 0L

    private fun report() {
        ScanBus.publish(ScanProgress(phase = "walk", found = found))
        // Перерисовываем дерево и во время сканирования, но не чаще TREE_REFRESH_MS.
        val now = System.currentTimeMillis()
        if (now - lastTree >= TREE_REFRESH_MS) { lastTree = now; ScanBus.markTreeDirty() }
    }

    // ---- подчистка ---------------------------------------------

    /** Пометить, что то, чего больше нет в пути, отсутствует. Защищена от
     *  полной очистки при неудачном сканировании: если ни одной записи не
     *  найдено, подчистка пропускается.
     */
    private fun sweep(rid: Long, gen: Long) {
        // Zero found usually means the walk failed or could not read the storage. Sweeping then
        // would mark every row of this root as gone.
        if (found == 0 || mediaCut) {
            Log.w(TAG, "обход не нашёл ни одного файла — подчистку пропускаем")
            return
        }
        // Marking, sweeping and pruning commit together, so favorites and junk marks never point
        // at rows swept in a half-finished pass.
        db.transaction {
            // This runs before the sweep, so other kinds never wait for metadata.
            db.markOtherDone(rid) // другие виды не имеют мета-прохода
            val gone = db.sweepMissing(rid, gen)
            // Убрать избранное и отметки «мусор» для исчезнувших файлов.
            db.pruneDeadFavorites()
            db.pruneDeadJunkMarks()
            if (gone > 0) Log.i(TAG, "исчезло файлов: $gone")
        }
    }

    companion object {
        private const val TAG = "DiskViewScan"
        // Как часто публиковать прогресс чтения метаданных (в строках).
        const val META_COMMIT_EVERY = 25
        const val TREE_REFRESH_MS = 2_000L
    }
}
