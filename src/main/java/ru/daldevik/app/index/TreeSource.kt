/*
 * Reads tree data and node file lists from the database for one root path. load gathers counts,
 * albums, events, places and other totals in one read transaction, and as it goes it caches the
 * file ids behind each event and place ident. rows later uses those cached ids for event and place
 * nodes, so for those sections load must run before rows. Duplicate ids come only through
 * setDuplicates, and invalidate clears all three caches.
 */
package ru.daldevik.app.index

import android.content.Context
import ru.daldevik.app.data.*

/**
 * Источник данных дерева и списков файлов его узлов.
 */
class TreeSource(private val ctx: Context) {

    private val db = Db.get(ctx)

    fun rootId(rootPath: String): Long = db.getOrCreateRoot(rootPath)

    /** Все данные дерева за одну читающую транзакцию. */
    fun load(rootPath: String, eventGapHours: Int): TreeData {
        val r = rootId(rootPath)
        Cities.load(ctx)
        return db.readTransaction {
            val albums = db.albums(r)
            TreeData(
                counts = db.treeCounts(r),
                albums = albums,
                favTotal = if (albums.isEmpty()) 0 else db.favoriteTotal(r),
                events = Events.cluster(db.eventPoints(r), eventGapHours).also {
                    // The ident-to-ids map replaces eventIds as a whole, and only the Event half
                    // of each pair goes into TreeData.
                    eventIds = it.associate { (e, ids) -> e.ident to ids }
                }.map { it.first },
                places = Places.build(db.gpsPoints(r)).also {
                    placeIds = it.associate { (p, ids) -> p.ident to ids }
                }.map { it.first },
                cameras = db.cameras(r),
                cameraCounts = db.cameraCounts(r),
                screenshots = db.screenshotCount(r),
                junkCounts = db.junkCounts(r),
                duplicates = duplicateIds?.size ?: -1,
            )
        }
    }

    /** Файлы узла [node]; пусто для неизвестного раздела. */
    fun rows(rootPath: String, node: NodeKey, sort: String): List<FileRow> {
        val r = rootId(rootPath)
        // An albumId of zero or less, or a null result from filesInAlbum, falls back to the
        // favorites list. Unknown sections give an empty list.
        return when (node.section) {
            "albums" -> node.albumId.takeIf { it > 0 }
                ?.let { db.filesInAlbum(r, it, sort) } ?: db.filesFavorite(r, sort)
            "events" -> db.filesByIds(eventIds[node.ident] ?: emptyList(), sort)
            "places" -> db.filesByIds(placeIds[node.ident] ?: emptyList(), sort)
            "dups" -> db.filesByIds(duplicateIds ?: emptyList(), sort)
            "devices" -> {
                val (make, model) = splitCameraIdent(node.ident)
                db.filesByCamera(r, make, model, sort)
            }
            "screens" -> db.filesScreenshots(r, sort)
            "junk" -> db.filesJunk(r, node.ident.toIntOrNull(), sort)
            "other" -> db.filesByKind(r, Sections.KIND_BY_SECTION.getValue(node.section), node.year, node.month, sort)
            "camera" -> db.filesCamera(r, cameraKindOf(node.ident), node.year, node.month, sort)
            "photo", "video" -> db.filesByKind(
                r, Sections.KIND_BY_SECTION.getValue(node.section), node.year, node.month, sort,
            )
            else -> emptyList()
        }
    }

    // Идентификаторы файлов по узлам событий, мест и дублей.
    private var eventIds: Map<String, List<Long>> = emptyMap()
    private var placeIds: Map<String, List<Long>> = emptyMap()
    // null means duplicate search has not run yet: load reports it as -1, and rows treats it as no
    // files.
    var duplicateIds: List<Long>? = null
        private set

    fun setEvents(ids: Map<String, List<Long>>) { eventIds = ids }
    fun setPlaces(ids: Map<String, List<Long>>) { placeIds = ids }
    fun setDuplicates(ids: List<Long>?) { duplicateIds = ids }

    /** Перед новым сканированием [rootPath] забываем id его событий, мест и дублей: они могут устареть. */
    fun invalidate(rootPath: String) {
        // rootPath is not used here. Every cached id is dropped, whatever root it came from.
        eventIds = emptyMap(); placeIds = emptyMap(); duplicateIds = null
    }

}
