package ru.daldevik.app.index

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.daldevik.app.data.Album
import ru.daldevik.app.data.FileRow

@RunWith(RobolectricTestRunner::class)
class IndexRulesTest {

    private fun row(id: Long, size: Long = 100, w: Int = 10, h: Int = 10, fav: Boolean = false, path: String = "/s/$id.jpg", mtime: Long = 0) =
        FileRow(id, path, "$id.jpg", 1, size, mtime, null, null, null, w, h, "", "", null, null, false, null, "", null, "", fav)

    @Test
    fun dedupGroupsAndTheKeptFile() {
        assertEquals(setOf(1L, 2L, 4L), Dedup.sizeCollisions(listOf(1L to 5L, 2L to 5L, 3L to 6L, 4L to 5L)).toSet())
        // equal hashes group, blank hashes never do
        assertEquals(listOf(listOf(1L, 3L)), Dedup.groupExact(listOf(3L to "a", 1L to "a", 2L to "b", 4L to "", 5L to "")))
        // similar: within 7 bits; 8 bits apart stays out
        val similar = Dedup.groupSimilar(listOf(1L to 0L, 2L to 0x7FL, 3L to 0xFF00L.inv()))
        assertEquals(listOf(listOf(1L, 2L)), similar)
        assertTrue(Dedup.groupSimilar(listOf(1L to 0L, 2L to 0xFFL)).isEmpty())
        // keep: favourite, then resolution, then size, then the shallower path
        assertEquals(2L, Dedup.suggestKeep(listOf(row(1, w = 100, h = 100), row(2, fav = true))))
        assertEquals(1L, Dedup.suggestKeep(listOf(row(1, w = 100, h = 100), row(2, size = 999))))
        assertEquals(2L, Dedup.suggestKeep(listOf(row(1, size = 5), row(2, size = 9))))
        assertEquals(2L, Dedup.suggestKeep(listOf(row(1, path = "/s/a/b/1.jpg"), row(2, path = "/s/2.jpg"))))
        assertEquals(0L, Dedup.suggestKeep(emptyList()))
    }

    @Test
    fun eventsSplitAtTheGap() {
        val h = 3600L
        val items = listOf(1L to 0L, 2L to 6 * h, 3L to 12 * h, 4L to 40 * h, 5L to 41 * h, 6L to 100 * h)
        val twelve = Events.cluster(items, gapHours = 12)
        // newest first; a single file makes no event; a pause of exactly the gap stays joined
        assertEquals(listOf(listOf(4L, 5L), listOf(1L, 2L, 3L)), twelve.map { it.second })
        val four = Events.cluster(items, gapHours = 4)
        assertEquals(listOf(listOf(4L, 5L)), four.map { it.second })
        assertEquals(2, four.first().first.count)
    }

    @Test
    fun placesAreLabelledByTheNearestCity() {
        Cities.setForTest(listOf(Triple("Москва", 55.7558, 37.6173), Triple("Тверь", 56.8587, 35.9176)))
        val points = listOf(
            Triple(1L, 55.7560, 37.6170), Triple(2L, 55.7561, 37.6175),
            Triple(3L, 56.75, 36.10), Triple(4L, 56.7505, 36.1003),
            Triple(5L, 10.0, 10.0),
        )
        val places = Places.build(points)
        assertEquals(listOf("Москва", "Тверь (16 км)"), places.map { it.first.label }.sorted())
        assertEquals(listOf(1L, 2L), places.first { it.first.label == "Москва" }.second)
        // a lone point makes no place; far from every city the label is coordinates
        assertEquals("10,000°, 10,000°", Cities.placeLabel(10.0, 10.0))
        Cities.reset()
    }

    @Test
    fun nodeKeysAndTreeRows() {
        val key = NodeKey("photo", 2024, 3, "x")
        assertEquals(key, NodeKey.decode(key.encode()))
        assertEquals(NodeKey("albums"), NodeKey.decode(NodeKey("albums").encode()))
        assertEquals(7L, NodeKey("albums", ident = "7").albumId)
        assertEquals(0L, NodeKey("photo", ident = "7").albumId)

        val data = TreeData(
            counts = mapOf(Triple(1, 2024, 3) to 2, Triple(1, 2024, 5) to 1, Triple(1, 2023, 1) to 4),
            albums = listOf(Album(7, "Море", 2)), favTotal = 2,
        )
        val collapsed = buildRows(data, DEFAULT_EXPANDED)
        assertEquals(listOf("Избранное  (2)", "Море  (2)", "Видео  (0)", "Фото  (7)", "2024  (3)", "2023  (4)"),
            collapsed.take(6).map { it.label })
        assertEquals("Дубликаты  (не искали)", collapsed.last().label)
        val open = buildRows(data, DEFAULT_EXPANDED + NodeKey("photo", year = 2024))
        assertEquals(listOf("2024  (3)", "Май  (1)", "Март  (2)", "2023  (4)"),
            open.dropWhile { it.label != "2024  (3)" }.take(4).map { it.label })
        assertEquals(2, open.first { it.label == "Март  (2)" }.depth)
        assertEquals("Фото · Март · 2024", nodeTitle(NodeKey("photo", 2024, 3), data))
        assertNull(buildRows(TreeData(), emptySet()).firstOrNull { it.label.startsWith("Избранное") })
    }
}
