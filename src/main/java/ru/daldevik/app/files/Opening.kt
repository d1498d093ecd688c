/*
 * Opens a file row in another app through an ACTION_VIEW intent with a temporary read grant. It
 * prefers the row's media URI and otherwise falls back to a FileProvider URI for the path. MIME
 * types come from the file extension first, then from the row kind, and commonMime picks a single
 * type for a group of rows.
 */
package ru.daldevik.app.files

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import ru.daldevik.app.core.Kinds
import ru.daldevik.app.data.FileRow
import java.io.File

object Opening {

    fun open(ctx: Context, row: FileRow) {
        val uri = uriFor(ctx, row)
        if (uri == null) {
            Toast.makeText(ctx, "Не удалось открыть файл", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeOf(row))
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK,
            )
        }
        try {
            ctx.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(ctx, "Нечем открыть этот файл", Toast.LENGTH_SHORT).show()
        }
    }

    fun uriFor(ctx: Context, row: FileRow): Uri? {
        row.mediaUri()?.let { return it }
        val file = File(row.path)
        // Missing files get no URI, so open() shows a toast instead of launching.
        if (!file.exists()) return null
        return try {
            FileProvider.getUriForFile(
                ctx,
                ctx.packageName + ".fileprovider",
                file,
            )
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    fun mimeOf(row: FileRow): String {
        val ext = Kinds.extension(row.name)
        val guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        if (guessed != null) return guessed
        // kind 0 is video, 1 is photo
        return when (row.kind) {
            Kinds.VIDEO -> "video/*"
            Kinds.PHOTO -> "image/*"
            else -> "*/*"
        }
    }

    fun commonMime(rows: List<FileRow>): String {
        if (rows.isEmpty()) return "*/*"
        val kinds = rows.map { it.kind }.toSet()
        return when (kinds) {
            setOf(Kinds.PHOTO) -> "image/*"
            setOf(Kinds.VIDEO) -> "video/*"
            else -> "*/*"
        }
    }
}
