package ru.daldevik.app.scan

import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import ru.daldevik.app.Host
import ru.daldevik.app.data.FileRow

@RunWith(RobolectricTestRunner::class)
class VideoProbeTest {
    private fun row(f: File) = FileRow(1, f.path, f.name, 0, f.length(), 0, null, null, null, 0, 0, "", "",
        null, null, false, null, "", null, "", false)

    @Test
    fun readsWhatThePlatformGivesAndNothingFromAnUnreadableFile() {
        val f = File(Host.app.filesDir, "v.mp4").also { it.writeBytes(ByteArray(1000)) }
        // the host's part: the platform's answers for this file
        mapOf(
            MediaMetadataRetriever.METADATA_KEY_DURATION to "12500",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "1920",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "1080",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "90",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT to "375",
            MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO to "yes",
            MediaMetadataRetriever.METADATA_KEY_COLOR_TRANSFER to MediaFormat.COLOR_TRANSFER_HLG.toString(),
            MediaMetadataRetriever.METADATA_KEY_DATE to "20240315T101530.000Z",
        ).forEach { (k, v) -> ShadowMediaMetadataRetriever.addMetadata(f.path, k, v) }
        val audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.path), MediaFormat.createVideoFormat("video/hevc", 1920, 1080), ByteArray(0))
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.path), audio, ByteArray(0))

        val info = VideoProbe.read(Host.app, row(f))
        assertEquals(12.5, info.duration!!, 0.0)
        assertEquals(1080 to 1920, info.width to info.height)
        assertEquals(30.0, info.fps, 0.0)
        assertEquals(true to 1, info.hasAudio to info.audioChannels)
        assertEquals("video/hevc", info.codec)
        assertEquals(true, info.hdr)
        assertEquals(1710497730L, info.shotTs)

        assertEquals(VideoProbe.Info(), VideoProbe.read(Host.app, row(File("/nope/x.mp4"))))
    }
}
