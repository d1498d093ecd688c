/*
 * Finds duplicate media under a root in two tiers: identical content and visually similar frames.
 * `run` passes media sizes through `Dedup.sizeCollisions`, takes cached SHA-1 values for those
 * candidates, and hashes only the uncached ones inside one database transaction. It then groups
 * equal hashes and, separately, dhash neighbours minus exact members. Progress goes through the
 * callback, and a cancel check can end the run with an empty result.
 */
package ru.daldevik.app.index

import android.content.Context
import ru.daldevik.app.core.Hashes
import ru.daldevik.app.data.Db
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.data.dhashPairs
import ru.daldevik.app.data.filesByIds
import ru.daldevik.app.data.getOrCreateRoot
import ru.daldevik.app.data.mediaSizes
import ru.daldevik.app.data.setSha1
import ru.daldevik.app.data.sha1Pairs
import java.io.File

/**
 * Оркестратор поиска дублей (с отменой в середине хеширования
 * и близкими снимками через dhash).
 *
 * Шаги: размер-кандидаты → SHA-1 (только кандидаты, с кэшем) → точные группы →
 * близкие (dhash, за вычетом точных).
 */
class DedupRunner(ctx: Context) {
    private val db = Db.get(ctx)

    data class Progress(val done: Int, val total: Int, val phase: String) {
        companion object {
            const val HASH = "hash"
            const val SIMILAR = "similar"
        }
        val text: String
            get() = when (phase) {
                HASH -> "Сверяем содержимое… $done из $total"
                SIMILAR -> "Ищем похожие кадры…"
                else -> ""
            }
    }

    fun run(rootPath: String, cancelled: () -> Boolean, onProgress: (Progress) -> Unit): Dedup.Result {
        val rootId = db.getOrCreateRoot(rootPath)

        // 1) размер-кандидаты (только фото/видео)
        val collisions = Dedup.sizeCollisions(db.mediaSizes(rootId))
        // 2) SHA-1: сначала из кэша, считаем только недостающие
        val cached = db.sha1Pairs(collisions)
        // Candidates whose cached hash is empty are the only ones read from disk.
        val toHash = cached.filter { it.second.isEmpty() }.map { it.first }
        val computed = HashMap<Long, String>()
        if (toHash.isNotEmpty()) {
            onProgress(Progress(0, toHash.size, Progress.HASH))
            var done = 0
            db.transaction {
                for (r in db.filesByIds(toHash, "name_asc")) {
                    if (cancelled()) break
                    // A null result, such as one from cancellation mid-file, becomes empty and is
                    // not stored, so that file is hashed again on a later run.
                    val h = Hashes.sha1File(File(r.path), cancelled) ?: ""
                    if (h.isNotEmpty()) {
                        db.setSha1(r.id, h)
                        computed[r.id] = h
                    }
                    // Failed files count too. Progress fires every 20 files, so 45 files report
                    // only 20 and 40 after the initial 0.
                    done++
                    if (done % 20 == 0) onProgress(Progress(done, toHash.size, Progress.HASH))
                }
            }
            // A cancel during hashing discards all grouping, even for hashes already computed.
            if (cancelled()) return Dedup.Result()
        }
        // A freshly computed hash replaces the empty cached value, and other pairs keep their
        // cached hash.
        val hashed = cached.map { it.first to (computed[it.first] ?: it.second) }

        // 3) точные группы
        val exactGroups = Dedup.groupExact(hashed)
        val exactIds = exactGroups.flatMap { it }.toHashSet()

        // 4) близкие снимки — по dhash (за вычетом уже точных)
        onProgress(Progress(0, 0, Progress.SIMILAR))
        if (cancelled()) return Dedup.Result()
        val dhashed = db.dhashPairs(rootId)
        // Removing exact members can shrink a group of 3 to 1, so the size filter runs after that
        // removal.
        val nearGroups = Dedup.groupSimilar(dhashed)
            .map { g -> g.filter { it !in exactIds } }
            .filter { it.size > 1 }

        val exact = exactGroups.map { rowsOf(it) }.filter { it.size > 1 }
        val near = nearGroups.map { rowsOf(it) }.filter { it.size > 1 }
        return Dedup.Result(exact, near)
    }

    private fun rowsOf(ids: List<Long>): List<FileRow> = db.filesByIds(ids, "size_desc")
}
