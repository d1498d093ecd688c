package ru.daldevik.app.thumbs

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.daldevik.app.Host
import ru.daldevik.app.data.FileRow

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThumbLoaderTest {
    @Test
    fun aMissMakesAndCachesTheNextLoadHitsAndForgetDrops() = runBlocking {
        Host.freshProcess()
        val root = File(Host.app.filesDir, "root")
        val photo = Host.jpeg(File(root, "DCIM/a.jpg"), w = 1024, h = 512)
        val row = FileRow(1, photo.path, "a.jpg", 1, photo.length(), 77, null, null, null, 1024, 512, "", "",
            null, null, false, null, "", null, "", false)
        val first = ThumbLoader.load(Host.app, row, root.path)
        assertNotNull(first)
        // sized down to the thumbnail box, not the full picture
        assertEquals(256, maxOf(first!!.width, first.height))
        val cached = ThumbCache(Host.app).fileFor(ThumbCache.key(root.path, row.path, 77, photo.length()))
        assertTrue(cached.isFile)
        photo.delete()
        assertNotNull(ThumbLoader.load(Host.app, row, root.path))
        ThumbLoader.forget(root.path, row)
        assertFalse(cached.exists())
        assertNull(ThumbLoader.load(Host.app, row, root.path))
    }
}
