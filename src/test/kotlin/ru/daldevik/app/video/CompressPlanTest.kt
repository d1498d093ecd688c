package ru.daldevik.app.video

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CompressPlanTest {
    private val fullHd = Compress.Info("/s/v.mp4", 150_000_000, 60.0, 1920, 1080, fps = 60.0, audioChannels = 1)

    @Test
    fun plansPerLevel() {
        val strong = Compress.makePlan(fullHd, "strong")
        assertEquals(listOf(854, 480), listOf(strong.width, strong.height))
        assertEquals(30.0, strong.outFps, 0.0)
        assertEquals(1, strong.audioChannels)
        val light = Compress.makePlan(fullHd, "light")
        assertEquals(listOf(1920, 1080), listOf(light.width, light.height))
        assertEquals(60.0, light.outFps, 0.0)
        // unknown level is medium, unknown fps is 30, no audio gives no audio bitrate
        val medium = Compress.makePlan(fullHd.copy(fps = 0.0, hasAudio = false), "nope")
        assertEquals("medium", medium.level)
        assertEquals(listOf(1280, 720), listOf(medium.width, medium.height))
        assertEquals(0, medium.audioKbps)
        assertEquals(2903, medium.videoKbps)
    }

    @Test
    fun estimatesAndVerdicts() {
        val plan = Compress.makePlan(fullHd, "medium")
        assertEquals(Math.round(plan.totalKbps * 1000.0 * 60 / 8 * 1.02), Compress.estimateBytes(plan, 60.0))
        assertEquals(0L, Compress.estimateBytes(plan, 0.0))
        assertEquals(Compress.MUX_FLOOR, Compress.estimateBytes(plan, 0.01))
        assertEquals(Compress.WORTH, Compress.judge(fullHd, plan, Compress.estimateBytes(plan, 60.0)).first)
        // already small: the frame does not shrink and the bitrate is not lower
        val small = Compress.Info("/s/s.mp4", 2_000_000, 60.0, 640, 360)
        val p = Compress.makePlan(small, "medium")
        assertEquals(Compress.POINTLESS, Compress.judge(small, p, Compress.estimateBytes(p, 60.0)).first)
        assertEquals(Compress.DOUBTFUL, Compress.judge(small.copy(duration = 0.0), p, 0).first)
        assertTrue(Compress.resultIsWorthKeeping(100, 95))
        assertFalse(Compress.resultIsWorthKeeping(100, 96))
    }

    @Test
    fun outputNameNextToTheSource() {
        val taken = setOf("/s/v_сжато.mp4", "/s/v_сжато_2.mp4")
        assertEquals("/s/v_сжато_3.mp4", Compress.outputPath("/s/v.MOV") { it in taken })
        assertEquals("/s/w_сжато.mp4", Compress.outputPath("/s/w.mp4") { it in taken })
        val long = "я".repeat(200)
        val name = Compress.outputPath("/s/$long.mp4") { false }.substringAfterLast('/')
        assertTrue(name.toByteArray().size <= 255 && name.endsWith("_сжато.mp4"))
    }
}
