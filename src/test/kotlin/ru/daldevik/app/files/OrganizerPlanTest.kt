package ru.daldevik.app.files

import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.daldevik.app.data.FileRow

@RunWith(RobolectricTestRunner::class)
class OrganizerPlanTest {
    private fun at(y: Int, mo: Int, d: Int) = LocalDateTime.of(y, mo, d, 10, 0).atZone(ZoneId.systemDefault()).toEpochSecond()
    private fun row(id: Long, path: String, shot: Long) =
        FileRow(id, path, path.substringAfterLast('/'), 1, 1, 0, shot, null, null, 0, 0, "", "", null, null, false, null, "", null, "", false)

    @Test
    fun plansYearFoldersWithRenamingCollisionsAndFilesAlreadyInPlace() {
        val files = listOf(
            row(1, "/s/DCIM/IMG_1.JPG", at(2024, 3, 15)),
            row(2, "/s/DCIM/IMG_2.jpg", at(2024, 3, 15)),
            row(3, "/s/DCIM/old.jpg", at(2021, 1, 2)),
        )
        val renamed = Organizer.planMoves(files, "/s", rename = true, checkDisk = false)
        // ordered by date, same second gets a suffix, the extension goes lower case
        assertEquals(listOf(3L, 1L, 2L), renamed.map { it.fileId })
        assertEquals(listOf("2021-01-02_10-00-00.jpg", "2024-03-15_10-00-00.jpg", "2024-03-15_10-00-00_2.jpg"),
            renamed.map { it.dst.substringAfterLast('/') })
        assertEquals(listOf("2021", "2024", "2024"), renamed.map { it.dst.removePrefix("/s/").substringBefore('/') })

        val kept = Organizer.planMoves(files, "/s", rename = false, checkDisk = false)
        assertEquals(listOf("old.jpg", "IMG_1.JPG", "IMG_2.jpg"), kept.map { it.dst.substringAfterLast('/') })
        // a file already where the plan puts it stays, and its name counts as taken
        val placed = Organizer.planMoves(listOf(row(4, kept[1].dst, at(2024, 3, 15)), row(5, "/x/IMG_1.JPG", at(2024, 3, 15))),
            "/s", rename = false, checkDisk = false)
        assertEquals(listOf(5L), placed.map { it.fileId })
        assertEquals("IMG_1_2.JPG", placed.single().dst.substringAfterLast('/'))
    }
}
