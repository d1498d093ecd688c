/*
 * Unit checks of the rules behind scanning. They cover dates read from file names and the choice
 * of the effective timestamp, Russian plurals, size and duration formatting, and kind and
 * screenshot detection. They also cover skipped folders and files, junk verdicts for photos and
 * videos, and EXIF-based right rotation of JPEG bytes. Test files are written into a
 * TemporaryFolder with Host's JPEG and PNG writers, and orientation() reads the rotated bytes back
 * through ExifInterface.
 */
package ru.daldevik.app.core

import android.graphics.Color
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.daldevik.app.Host

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Epoch seconds for a local time in the system zone, so expected values match whatever zone
     * the machine uses.
     */
    private fun ts(y: Int, mo: Int, d: Int, h: Int = 0, mi: Int = 0, s: Int = 0) =
        LocalDateTime.of(y, mo, d, h, mi, s).atZone(ZoneId.systemDefault()).toEpochSecond()

    @Test
    fun datesFromFileNames() {
        assertEquals(ts(2021, 3, 15, 14, 25, 30), Dates.tsFromName("IMG_20210315_142530.jpg"))
        assertEquals(ts(2024, 1, 2), Dates.tsFromName("Screenshot_2024-01-02.png"))
        // day first, then month first when the day-first reading is impossible
        assertEquals(ts(2021, 4, 3), Dates.tsFromName("scan 03.04.2021.pdf"))
        assertEquals(ts(2021, 12, 25), Dates.tsFromName("12.25.2021.jpg"))
        // an impossible time falls back to midnight, an impossible date and old years give nothing
        assertEquals(ts(2021, 3, 15), Dates.tsFromName("IMG_20210315_256161.jpg"))
        // 31 February does not exist, and 1980 is treated as too old, so neither name gives a
        // date.
        assertNull(Dates.tsFromName("IMG_20210231.jpg"))
        assertNull(Dates.tsFromName("IMG_19800101.jpg"))
        assertNull(Dates.tsFromName("DSC01234.JPG"))
        // the name's date wins over the shot date, zeros are skipped
        assertEquals(5L, Dates.effectiveTs(5, 7, 9))
        assertEquals(7L, Dates.effectiveTs(0, 7, 9))
        assertEquals(9L, Dates.effectiveTs(null, null, 9))
    }

    @Test
    fun pluralsSizesAndDurations() {
        assertEquals("1 файл", Dates.filesCount(1))
        // 22 ends in 2 and takes файла; 11 and 112 end in the teens and take файлов; 21 ends in 1
        // and takes файл.
        assertEquals("22 файла", Dates.filesCount(22))
        assertEquals("11 файлов", Dates.filesCount(11))
        assertEquals("112 файлов", Dates.filesCount(112))
        assertEquals("21 файл", Dates.filesCount(21))
        assertEquals("1023 Б", Dates.humanSize(1023))
        // 1536 / 1024 = 1.5, printed with one decimal and a comma; 1023 stays in bytes.
        assertEquals("1,5 КБ", Dates.humanSize(1536))
        assertEquals("2,0 МБ", Dates.humanSize(2L * 1024 * 1024))
        // 3725.4 s is 1 h 2 min 5 s with the fraction dropped; the hours part appears only when it
        // is nonzero.
        assertEquals("1:02:05", Dates.humanDuration(3725.4))
        assertEquals("0:07", Dates.humanDuration(7.0))
        assertEquals("", Dates.humanDuration(null))
    }

    @Test
    fun kindsScreenshotsAndSkippedFolders() {
        assertEquals(Kinds.PHOTO, Kinds.classify("A.JPG"))
        assertEquals(Kinds.VIDEO, Kinds.classify("clip.mov"))
        assertEquals(Kinds.OTHER, Kinds.classify("README"))
        // The MIME type decides even when the name has no media extension.
        assertEquals(Kinds.VIDEO, Kinds.classifyMime("video/mp4", "x.bin"))
        assertEquals(Kinds.OTHER, Kinds.classifyMime("application/pdf", "x.pdf"))
        assertTrue(Kinds.isScreenshot("Screenshot_1.png", "", 0, 0))
        assertTrue(Kinds.isScreenshot("a.png", "", 0, 0, "/s/Pictures/Screenshots/a.png"))
        // A 1080 by 1920 size alone counts as a screenshot sign.
        assertTrue(Kinds.isScreenshot("a.png", "", 1080, 1920))
        // a camera make beats every screenshot sign
        assertFalse(Kinds.isScreenshot("Screenshot_1.png", "Canon", 1080, 1920, "/Screenshots/x"))
        assertTrue(Kinds.shouldSkipDir(".hidden", "/s/.hidden"))
        assertTrue(Kinds.shouldSkipDir("Cache", "/s/Cache"))
        // Android/data is skipped by its path, and zero-byte files are skipped as well.
        assertTrue(Kinds.shouldSkipDir("data", "/s/0/Android/data"))
        assertFalse(Kinds.shouldSkipDir("DCIM", "/s/DCIM"))
        assertTrue(Kinds.shouldSkipFile("Thumbs.db", 10))
        assertTrue(Kinds.shouldSkipFile("a.jpg", 0))
        assertFalse(Kinds.shouldSkipFile("a.jpg", 10))
    }

    @Test
    fun junkVerdicts() {
        // any sign of real capture keeps a photo
        assertFalse(Junk.photoVerdict("a.jpg", 10_000, 200, 200, "Canon", null, false, false).first)
        assertFalse(Junk.photoVerdict("a.jpg", 10_000, 200, 200, "", 123, false, false).first)
        assertFalse(Junk.photoVerdict("a.jpg", 10_000, 200, 200, "", null, false, false, "/s/DCIM/a.jpg").first)
        // A messenger-style name marks the photo as junk even at 4000 by 3000 and 3 MB.
        assertTrue(Junk.photoVerdict("IMG-20240101-WA0001.jpg", 3_000_000, 4000, 3000, "", null, false, false).first)
        assertTrue(Junk.photoVerdict("a.jpg", 5_000_000, 200, 100, "", null, false, false).first)
        // 5 MB for 200 by 100 and 100 KB for 1000 by 800 are both junk, while 3 MB at 4000 by 3000
        // with no other sign is kept.
        assertTrue(Junk.photoVerdict("a.jpg", 100_000, 1000, 800, "", null, false, false).first)
        assertFalse(Junk.photoVerdict("a.jpg", 3_000_000, 4000, 3000, "", null, false, false).first)
        // videos: only messenger formats, a shot date or a _сжато name keeps them
        assertTrue(Junk.videoVerdict("VID-20240101-WA0002.mp4", 9_000_000, 30.0, 480, 640, null).first)
        assertFalse(Junk.videoVerdict("VID-20240101-WA0002_сжато.mp4", 900_000, 30.0, 480, 640, null).first)
        assertFalse(Junk.videoVerdict("VID-20240101-WA0002.mp4", 900_000, 30.0, 480, 640, 123).first)
        // clip.mp4 at 900 KB for 30 s is junk; at 9 MB for 60 s it is kept, and the .mov at 900 KB
        // is kept too.
        assertTrue(Junk.videoVerdict("clip.mp4", 900_000, 30.0, 720, 480, null).first)
        assertFalse(Junk.videoVerdict("clip.mp4", 9_000_000, 60.0, 720, 480, null).first)
        assertFalse(Junk.videoVerdict("clip.mov", 900_000, 30.0, 720, 480, null).first)
        // An OTHER kind gives false even with a one-byte size and one-pixel sides.
        assertFalse(Junk.verdict(Kinds.OTHER, "a.jpg", 1, null, 1, 1, "", null, false, false))
    }

    @Test
    fun rotateRightOnJpegBytes() {
        // with an orientation tag: the next one clockwise, written in place
        val tagged = Host.jpeg(tmp.newFile("t.jpg"), orientation = ExifInterface.ORIENTATION_ROTATE_90)
        val turned = Rotate.rotateRight(tagged.readBytes())
        // The length is unchanged because the existing tag is rewritten in place.
        assertEquals(tagged.length().toInt(), turned.size)
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, orientation(turned))
        // without EXIF: a segment with orientation 6 is added
        val plain = Host.jpeg(tmp.newFile("p.jpg"))
        assertFalse(Rotate.hasExif(plain.readBytes()))
        // The segment added to a JPEG without EXIF holds orientation 6, ROTATE_90.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, orientation(Rotate.rotateRight(plain.readBytes())))
        // EXIF without the tag, and bytes that are not JPEG, are refused
        val noTag = Host.jpeg(tmp.newFile("n.jpg"), make = "Canon")
        assertThrows(Rotate.Error::class.java) { Rotate.rotateRight(noTag.readBytes()) }
        val png = Host.png(tmp.newFile("x.jpg"), color = Color.GREEN)
        assertThrows(Rotate.Error::class.java) { Rotate.rotateRight(png.readBytes()) }
        // The cycle 1 → 6 → 3 → 8 → 1 turns each orientation a quarter turn clockwise.
        assertArrayEquals(intArrayOf(6, 3, 8, 1), intArrayOf(1, 6, 3, 8).map { Rotate.nextRight(it) }.toIntArray())
    }

    private fun orientation(bytes: ByteArray): Int {
        // Reuses one file in the temp folder for every read; a missing tag reads as 0.
        val f = File(tmp.root, "read.jpg").also { it.writeBytes(bytes) }
        return ExifInterface(f).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
    }
}
