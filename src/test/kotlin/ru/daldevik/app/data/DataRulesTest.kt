/*
 * Tests Db's rules through its public calls. Each test starts with Host.freshProcess, so Db.get
 * opens a fresh database, and then creates root "/s". The tests cover scans, in which every file
 * seen is written under a new generation and a sweep drops the rest, and albums that make their
 * files favourites. They also cover junk marks, organize batches that can be undone, and web
 * albums.
 */
package ru.daldevik.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.daldevik.app.Host

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private lateinit var db: Db
    private var root = 0L

    @Before fun open() {
        Host.freshProcess()
        db = Db.get(Host.app)
        root = db.getOrCreateRoot("/s")
    }

    /**
     * Writes each path under a new generation, with its last segment as the name and fixed values
     * for the other fields. The writer is closed by use before sweepMissing runs. Returns the
     * number of rows the sweep removed from the root.
     */
    private fun scan(vararg files: Pair<String, Long>): Int {
        val gen = db.beginScan(root)
        SeenWriter(db, root, gen).use { w -> files.forEach { (p, size) -> w.put(p, p.substringAfterLast('/'), 1, size, 1000) } }
        return db.sweepMissing(root, gen)
    }

    /**
     * Fails with a NullPointerException when no row exists, so absence is checked with fileByPath
     * directly.
     */
    private fun path(p: String) = db.fileByPath(p)!!

    @Test
    fun upsertKeepsMetadataUntilTheFileChangesAndSweepDropsTheMissing() {
        assertEquals(root, db.getOrCreateRoot("/s"))
        scan("/s/a.jpg" to 10, "/s/b.jpg" to 20)
        db.setPhotoMeta(path("/s/a.jpg").id, 5000, 4, 3, "Canon", "EOS", null, null, false, 1L, 1000, null)
        db.setPhotoMeta(path("/s/b.jpg").id, 5000, 4, 3, "Canon", "EOS", null, null, false, 1L, 1000, null)
        assertEquals(0, db.pendingCount(root))
        // a.jpg unchanged keeps its metadata, b.jpg grew and goes back to pending, c.jpg is gone
        assertEquals(0, scan("/s/a.jpg" to 10, "/s/b.jpg" to 21))
        assertEquals("Canon", path("/s/a.jpg").camMake)
        assertEquals(5000L, path("/s/a.jpg").shotTs)
        assertNull(path("/s/b.jpg").shotTs)
        assertEquals(1, db.pendingCount(root))
        // Only a.jpg is written this time, so b.jpg's row from the previous generation is the one
        // row swept.
        assertEquals(1, scan("/s/a.jpg" to 10))
        assertNull(db.fileByPath("/s/b.jpg"))
    }

    @Test
    fun aNewRootAskedForByManyThreadsAtOnceIsOneRow() {
        val gate = java.util.concurrent.CountDownLatch(1)
        val ids = java.util.concurrent.ConcurrentLinkedQueue<Long>()
        // All eight threads wait on the latch, so their getOrCreateRoot calls race; one distinct
        // id means a single row.
        val threads = (1..8).map { Thread { gate.await(); ids += db.getOrCreateRoot("/new") }.apply { start() } }
        gate.countDown()
        threads.forEach { it.join() }
        assertEquals(1, ids.toSet().size)
        assertTrue(ids.first() > 0)
    }

    @Test
    fun albumsAndFavourites() {
        scan("/s/a.jpg" to 10, "/s/b.jpg" to 20)
        val sea = db.createAlbum(" Море ")
        // Per these assertions, names are trimmed and matched without regard to case, and a blank
        // name gives 0 instead of an album.
        assertEquals(sea, db.createAlbum("море"))
        assertEquals(0L, db.createAlbum("  "))
        val city = db.createAlbum("Город")
        db.addToAlbum(listOf("/s/a.jpg", "/s/b.jpg"), sea)
        db.addToAlbum(listOf("/s/a.jpg"), city)
        // an album counts only when it holds every path
        assertEquals(setOf(sea), db.albumsForPaths(listOf("/s/a.jpg", "/s/b.jpg")))
        assertEquals(setOf(sea, city), db.albumsForPaths(listOf("/s/a.jpg")))
        // Membership in any album makes a file a favourite: both files are in Море, so the total
        // is 2.
        assertTrue(path("/s/a.jpg").favorite)
        assertEquals(2, db.favoriteTotal(root))
        db.removeFromAlbum(listOf("/s/b.jpg"), sea)
        assertFalse(path("/s/b.jpg").favorite)
        db.renameAlbum(city, "Париж")
        assertEquals(listOf("Море", "Париж"), db.allAlbums().map { it.name })
        db.deleteAlbum(sea)
        // With Море deleted, only Париж remains, and it holds a.jpg alone.
        assertEquals(listOf(1), db.albums(root).map { it.count })
        db.removeFromAllAlbums(listOf("/s/a.jpg"))
        assertEquals(0, db.favoriteTotal(root))
    }

    @Test
    fun junkMarksBeatTheHeuristicAndAFavouriteBeatsBoth() {
        scan("/s/a.jpg" to 10, "/s/b.jpg" to 20)
        // Raw SQL sets the heuristic flag on both rows. A manual mark of false on a.jpg then wins,
        // and b.jpg keeps no mark (null).
        db.w.execSQL("UPDATE files SET junk = 1")
        assertEquals(mapOf(1 to 2), db.junkCounts(root))
        db.setJunkMarks(listOf("/s/a.jpg"), false)
        assertFalse(path("/s/a.jpg").junk)
        assertEquals(0, db.junkMark("/s/a.jpg"))
        assertNull(db.junkMark("/s/b.jpg"))
        db.addToAlbum(listOf("/s/b.jpg"), db.createAlbum("Избранное"))
        assertFalse(path("/s/b.jpg").junk)
        // Adding b.jpg to an album clears its junk flag, but neither file leaves the listing
        // checked below.
        assertEquals(emptyMap<Int, Int>(), db.junkCounts(root))
        assertEquals(2, db.filesByKind(root, 1, sort = "name_asc").size)
    }

    @Test
    fun organizeBatchesMoveRowsAndCanBeUndone() {
        scan("/s/a.jpg" to 10)
        db.addToAlbum(listOf("/s/a.jpg"), db.createAlbum("Море"))
        // The moved row keeps its album membership, and its name becomes the target's last
        // segment.
        val batch = db.recordOrganize(root, "/s", listOf("/s/a.jpg" to "/s/2024/2024-03-15_10-00-00.jpg"))
        val moved = path("/s/2024/2024-03-15_10-00-00.jpg")
        assertTrue(moved.favorite)
        assertEquals("2024-03-15_10-00-00.jpg", moved.name)
        // The timestamp is read back because it is set when the batch is recorded.
        assertEquals(OrganizeBatch(batch, db.lastOrganizeBatch(root)!!.ts, "/s", 1), db.lastOrganizeBatch(root))
        assertEquals(listOf("/s/a.jpg" to "/s/2024/2024-03-15_10-00-00.jpg"), db.organizeMoves(batch))
        db.deleteOrganizeBatch(batch)
        assertNull(db.lastOrganizeBatch(root))
        assertTrue(db.organizeMoves(batch).isEmpty())
    }

    @Test
    fun webAlbumsReplaceTheirFilesAndAreForgotten() {
        db.saveWebAlbum("c1", "k1", "http://x/c1", "Море", "fav", 99, 2, 30,
            listOf(Triple("/s/a.jpg", "aa", 10L), Triple("/s/b.jpg", "bb", 20L)))
        // Saving code c1 again replaces its file list, so only a.jpg remains.
        db.saveWebAlbum("c1", "k1", "http://x/c1", "Море", "fav", 99, 1, 10, listOf(Triple("/s/a.jpg", "aa", 10L)))
        assertEquals(listOf("/s/a.jpg"), db.webAlbumPaths("c1"))
        // Saved as "fav" but found by "FAV": the lookup ignores case.
        assertEquals("c1", db.webAlbumForFav("FAV")?.code)
        assertEquals(99L, db.webAlbums().single().expiresTs)
        db.forgetWebAlbum("c1")
        assertTrue(db.webAlbums().isEmpty())
        assertTrue(db.webAlbumPaths("c1").isEmpty())
    }
}
