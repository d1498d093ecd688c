/*
 * Robolectric UI tests for compressing videos in the background. start() writes two videos whose
 * metadata is registered with ShadowMediaMetadataRetriever, plus one JPEG, selects all three in
 * the Камера section and opens the compression dialog, which counts only the two videos. The tests
 * then follow the run through activity.state.compressBusy, the latest toast, the
 * TransformerInternal log lines counted by encoderStarts() and the files left in DCIM/Camera. A
 * finished or cancelled compression is followed by a rescan, which Host.waitScan awaits.
 */
package ru.daldevik.app

import android.media.MediaMetadataRetriever
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import ru.daldevik.app.scan.ScanBus
import ru.daldevik.app.scan.ScanProgress

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompressTest {
    @get:Rule val rule = Host.composeRule()
    @After fun close() = Host.closeAll()

    private lateinit var root: File
    private lateinit var activity: MainActivity
    /**
     * Polls for at least one matching node instead of asserting a single one, so texts that repeat
     * on screen pass; tap() still needs its text to be unique.
     */
    private fun has(text: String, substring: Boolean = false) =
        Host.waitFor(rule) { rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) { has(text); rule.onNodeWithText(text).performClick() }
    /** media3's Transformer logs its start. */
    private fun encoderStarts() = ShadowLog.getLogs().count { it.tag == "TransformerInternal" && it.msg.startsWith("Init") }
    /**
     * A tile matches on description or visible text, so a tile that shows its name as text is
     * found as well.
     */
    private fun tile(name: String) = rule.onNode(hasContentDescription(name) or hasText(name), useUnmergedTree = true)

    /** A video whose metadata the host's platform gives: [seconds] long, [w]×[h] at 30 fps, stereo. */
    private fun video(path: String, bytes: Int, seconds: Int, w: Int, h: Int): File {
        // The content is a byte pattern (i % 253, so byte 300 is 47); what matters is the size,
        // since the platform reads only the registered metadata.
        val f = File(root, path).also { it.parentFile!!.mkdirs(); it.writeBytes(ByteArray(bytes) { i -> (i % 253).toByte() }) }
        // Values go in as strings: 60 s gives duration "60000" and frame count "1800".
        mapOf(
            MediaMetadataRetriever.METADATA_KEY_DURATION to "${seconds * 1000}",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "$w",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "$h",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT to "${seconds * 30}",
            MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO to "yes",
            MediaMetadataRetriever.METADATA_KEY_DATE to "20240315T101500.000Z",
        ).forEach { (k, v) -> ShadowMediaMetadataRetriever.addMetadata(f.path, k, v) }
        return f
    }

    private fun start() {
        root = Host.storage()
        // One 1080p, 30 MB video and one 360p, 300 KB video; the small one is why the lighter
        // levels report no gain for 1 of 2.
        video("DCIM/Camera/VID_20240315_101500.mp4", 30_000_000, 60, 1920, 1080)
        video("DCIM/Camera/VID_20240315_102000.mp4", 300_000, 60, 640, 360)
        Host.jpeg(File(root, "DCIM/Camera/IMG_20240315_103000.jpg"), make = "Canon", date = "2024:03:15 10:30:00")
        Prefs(Host.app).thumbSize = 96
        activity = Host.launch()
        Host.waitScan(rule)
        tap("Камера  (3)")
        // The file names sit inside the tiles, so the wait looks in the unmerged tree.
        Host.waitFor(rule) { rule.onAllNodes(hasText("VID_20240315_101500.mp4"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        tile("VID_20240315_101500.mp4").performTouchInput { longClick() }
        tile("VID_20240315_102000.mp4").performClick()
        tile("IMG_20240315_103000.jpg").performClick()
        rule.onNodeWithContentDescription("Ещё").performClick()
        tap("Сжать в фоне")
        // Three files are selected but the title counts 2, so the JPEG is left out.
        has("Сжать 2 файла")
    }

    @Test
    fun compressingReadsTheVideosOffersLevelsAndRunsTheEncoder() {
        start()
        // levels with their captions and estimates; the small one can't get smaller on the lighter levels
        listOf("Сильно", "480p — для почты и переписки", "Средне", "720p — разумная середина",
            "Слабо", "1080p — почти как оригинал").forEach { has(it) }
        // Internal level keys must not leak onto the screen; exactly one "≈ " estimate is shown
        // per level, three in all.
        assertTrue(Host.texts(rule).none { it in listOf("strong", "medium", "light") })
        assertTrue(Host.texts(rule).count { it.startsWith("≈ ") } == 3)
        has("Без толку для 1 из 2")
        // Publishes a fresh ScanProgress, so the scan state starts from its defaults before the
        // compression runs.
        ScanBus.publish(ScanProgress())
        tap("Сжать")
        // the encoder is started for each video and answers with the host's outcome: this machine has no video codecs
        Host.waitFor(rule, 60_000) { activity.state.compressBusy == null && ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Сжато: 0, не получилось: 2", ShadowToast.getTextOfLatestToast())
        // Two encoder starts show that the second video was attempted after the first one failed.
        assertEquals(2, encoderStarts())
        // Neither a partial .dvpart output nor a «_сжато» copy remains after the failures.
        assertTrue(File(root, "DCIM/Camera").list()!!.none { it.endsWith(".dvpart") || it.contains("_сжато") })
        // a rescan follows
        Host.waitScan(rule)
    }

    @Test
    fun cancellingARunningCompressionStartsTheStoppedScanAgain() {
        start()
        // With watching off, the rescan awaited after the cancel cannot come from file-change
        // watching.
        Prefs(Host.app).watchEnabled = false
        // the phone's storage is slow to hand over the first video, so the encoder is still reading
        val slow = CountDownLatch(1)
        // The latch holds the next read until countDown, so the first video is still being read
        // when the cancel comes.
        HostMediaStore.holdNextRead = slow
        ScanBus.publish(ScanProgress())
        tap("Сжать")
        // compressBusy carries the progress text, which shows the first of the two videos.
        Host.waitFor(rule) { activity.state.compressBusy?.startsWith("Сжимаем 1 из 2") == true }
        // the user opens the dialog again and cancels
        tile("VID_20240315_101500.mp4").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Ещё").performClick()
        tap("Сжать в фоне")
        tap("Отмена")
        // The rescan is awaited while the read is still held, then the latch is released so the
        // blocked read can end.
        Host.waitScan(rule)
        slow.countDown()
        assertEquals(null, activity.state.compressBusy)
    }

    @Test
    fun withoutRoomOnTheVolumeNothingIsEncoded() {
        start()
        // the host's volume is full
        ShadowStatFs.registerStats(File(root, "DCIM/Camera"), 1000, 0, 0)
        tap("Сжать")
        Host.waitFor(rule, 60_000) { activity.state.compressBusy == null && ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Сжато: 0, не получилось: 2", ShadowToast.getTextOfLatestToast())
        // No encoder start at all, so the lack of space is found before each video is encoded, yet
        // both are still counted as failed.
        assertEquals(0, encoderStarts())
        assertTrue(File(root, "DCIM/Camera").list()!!.none { it.contains("_сжато") })
    }
}
