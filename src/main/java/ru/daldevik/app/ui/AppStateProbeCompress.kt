/*
 * Maps each video row, in input order, to one Compress.Info using VideoProbe.
 */
package ru.daldevik.app.ui

import ru.daldevik.app.data.FileRow
import ru.daldevik.app.scan.VideoProbe
import ru.daldevik.app.video.Compress

suspend fun AppState.probeCompress(videos: List<FileRow>): List<Compress.Info> = videos.map { row ->
    val p = VideoProbe.read(context, row)
    // Probe width and height win when above zero, else the row's; duration tries probe, then row,
    // then 0.0.
    Compress.Info(row.path, row.size, p.duration ?: row.duration ?: 0.0, if (p.width > 0) p.width else row.width, if (p.height > 0) p.height else row.height, p.fps, p.hasAudio, p.audioChannels, p.codec, p.hdr)
}
