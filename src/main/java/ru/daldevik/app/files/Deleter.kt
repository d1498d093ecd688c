/*
 * Removes a batch of file rows, doing what it can directly and sending the rest to one system
 * consent prompt. In ALL_FILES mode, rows without a media URI are deleted from disk and media rows
 * go through the resolver. Media rows that fail there, and every media row in MEDIA_ONLY, go to
 * askSystem, which waits on Consent. The Result lists the paths taken as removed.
 */
package ru.daldevik.app.files

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import ru.daldevik.app.data.FileRow
import java.io.File

object Deleter {
    private const val TAG = "DiskViewDelete"

    /**
     * cancelled is true only when the system prompt was refused or could not be shown; removed
     * still holds the paths handled directly.
     */
    data class Result(val removed: List<String>, val cancelled: Boolean = false)

    suspend fun delete(
        ctx: Context,
        rows: List<FileRow>,
        mode: Mode,
        permanently: Boolean = false,
    ): Result {
        if (rows.isEmpty()) return Result(emptyList())
        val removed = mutableListOf<String>()
        val toSystem = mutableListOf<FileRow>()

        rows.forEach { row ->
            val uri = row.mediaUri()
            // In ALL_FILES, a row with no URI is deleted from disk, while a media row whose update
            // throws SecurityException moves to toSystem. In MEDIA_ONLY, rows with no URI are
            // skipped without being reported as removed or cancelled.
            when {
                uri == null && mode == Mode.ALL_FILES -> {
                    if (deleteFile(ctx, row)) removed += row.path
                }
                uri == null -> Unit
                mode == Mode.ALL_FILES && trashDirectly(ctx, uri, permanently) -> {
                    removed += row.path
                }
                else -> toSystem += row
            }
        }

        if (toSystem.isEmpty()) return Result(removed)

        val uris = toSystem.mapNotNull { it.mediaUri() }
        val granted = askSystem(ctx, uris, permanently)
        return if (granted) {
            // Once granted, every row sent to the system counts as removed; the paths are not
            // checked afterwards.
            Result(removed + toSystem.map { it.path })
        } else {
            Result(removed, cancelled = true)
        }
    }

    // Counts as done once the resolver call returns, whatever the affected row count.
    private fun trashDirectly(ctx: Context, uri: Uri, permanently: Boolean): Boolean = try {
        if (permanently) {
            ctx.contentResolver.delete(uri, null, null)
            true
        } else {
            val cv = ContentValues().apply { put(MediaStore.MediaColumns.IS_TRASHED, 1) }
            ctx.contentResolver.update(uri, cv, null, null)
            true
        }
    } catch (_: SecurityException) {
        false
    } catch (e: Exception) {
        Log.w(TAG, "не удалось удалить $uri: $e")
        false
    }

    private suspend fun askSystem(ctx: Context, uris: List<Uri>, permanently: Boolean): Boolean {
        if (uris.isEmpty()) return true
        return try {
            val intent = if (permanently) {
                MediaStore.createDeleteRequest(ctx.contentResolver, uris)
            } else {
                // The true argument asks for the items to be moved into the trash rather than out
                // of it.
                MediaStore.createTrashRequest(ctx.contentResolver, uris, true)
            }
            Consent.ask(intent.intentSender)
        } catch (e: Exception) {
            Log.w(TAG, "системный запрос на удаление не вышел: $e")
            false
        }
    }

    private fun deleteFile(ctx: Context, row: FileRow): Boolean {
        val file = File(row.path)
        val ok = try {
            // A file that is already missing counts as deleted, so its path is still reported as
            // removed and rescanned.
            !file.exists() || file.delete()
        } catch (_: Exception) {
            false
        }
        if (ok) {
            try {
                // Asks the media scanner to refresh its record of this path; any failure is
                // ignored because the file itself is already gone.
                MediaScannerConnection.scanFile(ctx, arrayOf(row.path), null, null)
            } catch (_: Exception) {
            }
        }
        return ok
    }
}
