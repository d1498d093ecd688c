/*
 * Streams file stubs for one root into files through the two upserts, stamping each row with the
 * given rootId and gen. put and putMedia open a transaction lazily on their first write, and tick
 * commits it once COMMIT_EVERY writes have accumulated. flush or close commits whatever remains. A
 * partial batch stays inside the open transaction until one of them is called, so callers must
 * close the writer after the last write.
 */
package ru.daldevik.app.data

import java.io.Closeable
import ru.daldevik.app.core.Dates
import ru.daldevik.app.core.Kinds

/**
 * Пакетный писатель стабов: одна транзакция на COMMIT_EVERY записей.
 * beginTransaction — только когда реально пишем: прогон без записей не трогает БД.
 */
class SeenWriter(private val db: Db, private val rootId: Long, private val gen: Long) : Closeable {

    companion object {
        /**
         * With 650 writes, tick commits after rows 300 and 600, and flush or close commits the
         * last 50.
         */
        const val COMMIT_EVERY = 300
    }

    private val sql = db.w
    private val seen = sql.compileStatement(Schema.UPSERT_SEEN)
    private val media = sql.compileStatement(Schema.UPSERT_MEDIA)
    private var pending = 0
    /**
     * Guards begin and flush, so a flush with nothing written returns without calling into the
     * database.
     */
    private var inTransaction = false

    private fun begin() {
        if (!inTransaction) {
            sql.beginTransaction()
            inTransaction = true
        }
    }

    fun put(path: String, name: String, kind: Int, size: Long, mtime: Long) {
        begin()
        val nameTs = Dates.tsFromName(name)
        // A directory walk gives no shot date, so y and m come from the date in the name when one
        // is parsed, and from mtime otherwise.
        val (y, m) = Dates.yearMonth(Dates.effectiveTs(nameTs, null, mtime))
        seen.clearBindings()
        seen.bindLong(1, rootId)
        seen.bindString(2, path)
        seen.bindString(3, name)
        seen.bindString(4, name.lowercase())
        seen.bindLong(5, kind.toLong())
        seen.bindLong(6, size)
        seen.bindLong(7, mtime)
        seen.bindLong(8, y.toLong())
        seen.bindLong(9, m.toLong())
        seen.bindLong(10, gen)
        // Для kind == 2 метаданные не извлекаются: сразу помечаем как готовые.
        seen.bindLong(11, if (kind == Kinds.OTHER) Schema.META_DONE.toLong() else Schema.META_PENDING.toLong())
        // name_ts stays NULL when the name holds no date, which lets TS_SQL fall through to the
        // later columns.
        if (nameTs != null) seen.bindLong(12, nameTs) else seen.bindNull(12)
        seen.executeInsert()
        tick()
    }

    /**
     * Стаб фото/видео из MediaStore — с датой съёмки, размерами, длительностью,
     * media_id, volume и переданным состоянием метаданных.
     */
    fun putMedia(
        path: String,
        name: String,
        kind: Int,
        size: Long,
        mtime: Long,
        shotTs: Long?,
        width: Int,
        height: Int,
        duration: Double?,
        mediaId: Long,
        volume: String,
        metaOk: Int
    ) {
        begin()
        val nameTs = Dates.tsFromName(name)
        val (y, m) = Dates.yearMonth(Dates.effectiveTs(nameTs, shotTs, mtime))
        media.clearBindings()
        media.bindLong(1, rootId)
        media.bindString(2, path)
        media.bindString(3, name)
        media.bindString(4, name.lowercase())
        media.bindLong(5, kind.toLong())
        media.bindLong(6, size)
        media.bindLong(7, mtime)
        if (shotTs != null) media.bindLong(8, shotTs) else media.bindNull(8)
        media.bindLong(9, y.toLong())
        media.bindLong(10, m.toLong())
        media.bindLong(11, width.toLong())
        media.bindLong(12, height.toLong())
        if (duration != null) media.bindDouble(13, duration) else media.bindNull(13)
        media.bindLong(14, mediaId)
        media.bindString(15, volume)
        media.bindLong(16, gen)
        media.bindLong(17, metaOk.toLong())
        if (nameTs != null) media.bindLong(18, nameTs) else media.bindNull(18)
        media.executeInsert()
        tick()
    }

    private fun tick() {
        // pending counts writes since the last commit, and flush resets it to 0.
        if (++pending >= COMMIT_EVERY) flush()
    }

    fun flush() {
        if (!inTransaction) return
        // Marking success before endTransaction commits the batch; ending the transaction without
        // it would roll the whole batch back.
        sql.setTransactionSuccessful()
        sql.endTransaction()
        inTransaction = false
        pending = 0
    }

    override fun close() {
        // Commits the final partial batch before the compiled statements are released.
        flush()
        seen.close()
        media.close()
    }
}
