package ru.daldevik.app

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.CursorWrapper
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import ru.daldevik.app.core.Kinds

/**
 * The host's MediaStore (Robolectric has none): it lists the photos and videos under the storage
 * root as a phone's media scanner would, opens the file behind an item's address, and answers the
 * system consent requests with a pending intent that the test then answers. A test may have it
 * break off a list or be slow to hand over a file, as a failing or slow one would.
 */
class HostMediaStore : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val cols = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA)
        val c = MatrixCursor(cols)
        media().forEach { f ->
            val kind = Kinds.classify(f.name)
            c.addRow(cols.map { col ->
                when (col) {
                    MediaStore.MediaColumns._ID -> idOf(f)
                    MediaStore.MediaColumns.DISPLAY_NAME -> f.name
                    MediaStore.MediaColumns.RELATIVE_PATH -> f.parentFile!!.relativeTo(root!!).path + "/"
                    MediaStore.MediaColumns.DATA -> f.path
                    MediaStore.MediaColumns.SIZE -> f.length()
                    MediaStore.MediaColumns.DATE_MODIFIED -> f.lastModified() / 1000
                    MediaStore.Files.FileColumns.MEDIA_TYPE -> if (kind == Kinds.PHOTO) 1 else 3
                    MediaStore.MediaColumns.MIME_TYPE -> if (kind == Kinds.PHOTO) "image/${Kinds.extension(f.name)}" else "video/mp4"
                    else -> null
                }
            })
        }
        val cut = breakListAfter.also { breakListAfter = -1 }
        return if (cut < 0) c else object : CursorWrapper(c) {
            override fun moveToNext() = if (position + 1 >= cut) throw IllegalStateException("media provider died") else super.moveToNext()
        }
    }

    /** MediaStore.createTrashRequest / createDeleteRequest / createWriteRequest. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        requests += method
        asked = extras?.keySet().orEmpty().flatMap { k -> extras!!.getParcelableArrayList(k, Uri::class.java).orEmpty() }
        val consent = PendingIntent.getActivity(context, requests.size, Intent("host.consent.$method"), PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", consent) }
    }

    /** The file behind a content address, opened in the mode asked, as a phone's MediaStore does. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        holdNextRead?.let { holdNextRead = null; it.await(20, TimeUnit.SECONDS) }
        return ParcelFileDescriptor.open(fileOf(uri) ?: throw FileNotFoundException("$uri"), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = if (fileOf(uri)?.delete() == true) 1 else 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        if (values?.getAsInteger(MediaStore.MediaColumns.IS_TRASHED) != 1) return 0
        return if (trash(uri)) 1 else 0
    }

    companion object {
        var root: File? = null
        /** The next media list breaks off after this many rows, as when the media provider dies (-1: never). */
        var breakListAfter = -1
        /** The next file opened is handed over only when this opens (slow storage); null: at once. */
        @Volatile var holdNextRead: CountDownLatch? = null
        val requests = mutableListOf<String>()
        /** The items of the last consent request. */
        var asked: List<Uri> = emptyList()
        private val ids = HashMap<String, Long>()

        fun idOf(f: File): Long = ids.getOrPut(f.path) { ids.size + 1L }
        fun fileOf(uri: Uri): File? = uri.lastPathSegment?.toLongOrNull()?.let { id -> ids.entries.firstOrNull { it.value == id }?.key }?.let(::File)

        /** The system's trash: the file is hidden under a .trashed- name beside it. */
        fun trash(uri: Uri): Boolean {
            val f = fileOf(uri) ?: return false
            return f.renameTo(File(f.parentFile, ".trashed-1-${f.name}"))
        }

        /** What the system does once the user agrees to the last request. */
        fun carryOut() {
            when (requests.lastOrNull()) {
                "create_trash_request" -> asked.forEach { trash(it) }
                "create_delete_request" -> asked.forEach { fileOf(it)?.delete() }
            }
        }

        /** Photos and videos under the root, outside hidden folders and folders with .nomedia. */
        fun media(): List<File> = root?.walkTopDown()
            ?.onEnter { d -> d == root || !d.name.startsWith(".") && !File(d, ".nomedia").exists() }
            ?.filter { it.isFile && !it.name.startsWith(".") && Kinds.classify(it.name) != Kinds.OTHER }
            ?.toList().orEmpty()

        fun install(storage: File) {
            root = storage; requests.clear(); ids.clear(); breakListAfter = -1; holdNextRead = null
            Robolectric.buildContentProvider(HostMediaStore::class.java)
                .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        }
    }
}
