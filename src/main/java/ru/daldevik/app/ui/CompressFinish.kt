package ru.daldevik.app.ui

import android.media.MediaScannerConnection
import java.io.File
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.video.Transcoder

/** Переносит дату исходника на сжатый файл и сообщает о нём медиасканеру. */
internal class CompressFinish(
    private val result: Transcoder.Result,
    private val row: FileRow,
    private val state: AppState,
) {
    /**
     * The result must be Ok, or the cast throws ClassCastException.
     */
    fun run() {
        // row.ts is in seconds and setLastModified takes milliseconds, so 1234 becomes 1234000.
        File((result as Transcoder.Result.Ok).path).setLastModified(row.ts * 1000)
        MediaScannerConnection.scanFile(
            state.context, arrayOf(result.path), null, null,
        )
    }
}
