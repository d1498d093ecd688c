package ru.daldevik.app.video

import android.content.Context
import android.net.Uri
import android.os.StatFs
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

object Transcoder {

    /** Result files smaller than this are a failed encode. */
    const val MIN_OUTPUT_BYTES = 10 * 1024L

    /**
     * Give up on the encode after this long without a single progress change;
     * a stalled decode isn't reported as an error.
     */
    const val STALL_KILL_MS = 10 * 60 * 1000L

    /** Free space the encode must leave behind. */
    const val SPACE_RESERVE = 100 * 1024 * 1024L

    /**
     * Does [dir]'s volume have room for [needBytes] of output plus
     * [SPACE_RESERVE]?
     *
     * Fails open on any error.
     */
    fun enoughSpace(dir: File, needBytes: Long): Boolean = try {
        // The comparison is strict. With needBytes = 500 MiB, the volume needs more than 600 MiB
        // free.
        StatFs(dir.absolutePath).availableBytes > needBytes + SPACE_RESERVE
    } catch (_: Exception) {
        // If the volume can't be queried, the answer is "enough".
        true
    }

    sealed interface Result {
        /** [path] is the finished file in the destination directory. */
        data class Ok(val path: String, val size: Long) : Result
        /**
         * Transcoded fine, but the output isn't enough smaller than the source
         * to be worth keeping. Nothing was saved.
         */
        data object NoGain : Result
        data class Failed(val message: String) : Result
        data object Cancelled : Result
    }

    /**
     * Encode [source] to H.264/AAC per [plan].
     *
     * Output goes to a hidden `.dvpart` file first and is renamed into place
     * only on success, so a crash or failure mid-encode never leaves a
     * plausible-looking output behind.
     *
     * HDR sources are tone-mapped to SDR with Media3's OpenGL tone mapper.
     *
     * When the calling coroutine is cancelled, the encoder is cancelled and the
     * partial file removed.
     */
    suspend fun run(
        ctx: Context,
        source: Uri,
        srcSize: Long,
        dst: String,
        plan: Compress.Plan,
        onProgress: (Int) -> Unit,
    ): Result {
        // The partial file sits beside [dst] in the same directory, so the final renameTo never
        // has to cross volumes.
        val part = File("$dst.dvpart")
        part.parentFile?.mkdirs()
        // Removes any leftover partial file from an earlier run, so the size checks below only
        // ever see this run's output.
        part.delete()

        // null = success, otherwise a human reason.
        val failure: String? = withContext(Dispatchers.Main) {
            // The Transformer is built, started, polled and cancelled all on the main thread, and
            // its listener callbacks arrive there too. Media3 expects a Transformer to be used
            // from the thread it was created on.
            suspendCancellableCoroutine<String?> { cont ->
                val transformer = Transformer.Builder(ctx)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .setEncoderFactory(
                        DefaultEncoderFactory.Builder(ctx)
                            .setRequestedVideoEncoderSettings(
                                // Target bitrate in bits per second.
                                VideoEncoderSettings.Builder()
                                    .setBitrate(plan.videoKbps * 1000)
                                    .build()
                            )
                            // Let the factory fall back to a configuration the
                            // device's encoder supports.
                            .setEnableFallback(true)
                            .build()
                    )
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(c: Composition, r: ExportResult) {
                            // The isActive guard matters because the stall path may have resumed
                            // already, and resuming a continuation twice throws
                            // IllegalStateException.
                            if (cont.isActive) cont.resume(null)
                        }
                        override fun onError(c: Composition, r: ExportResult, e: ExportException) {
                            if (cont.isActive) cont.resume(e.message ?: "ошибка кодирования")
                        }
                    })
                    .build()

                // This is registered before start(), so cancellation at any point after that stops
                // the encoder and removes the partial file.
                cont.invokeOnCancellation {
                    // Stop the encode and drop the partial output.
                    runCatching { transformer.cancel() }
                    part.delete()
                }

                val composition = Composition.Builder(
                    EditedMediaItemSequence.withAudioAndVideoFrom(
                        listOf(
                            EditedMediaItem.Builder(MediaItem.fromUri(source))
                                // Scale the video to the planned size.
                                .setEffects(
                                    Effects(
                                        emptyList(),
                                        listOf(
                                            Presentation.createForWidthAndHeight(
                                                plan.width,
                                                plan.height,
                                                Presentation.LAYOUT_SCALE_TO_FIT,
                                            )
                                        ),
                                    )
                                )
                                .setRemoveAudio(plan.audioKbps == 0)
                                .build()
                        )
                    )
                )
                    // Tone-map HDR input to SDR using OpenGL.
                    .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
                    .build()

                transformer.start(composition, part.absolutePath)
                // Single-threaded main dispatcher, so the holder isn't raced.
                val progress = ProgressHolder()
                MainScope().launch {
                    var last = -1
                    // How long the number has been frozen. Counted in our own
                    // ticks rather than wall-clock.
                    var frozenMs = 0L
                    // This coroutine runs in its own MainScope, outside the caller's job. It stops
                    // only when the continuation is no longer active (completed, failed, cancelled
                    // or stalled) or when polling throws.
                    while (cont.isActive) {
                        delay(500)
                        val p = try {
                            transformer.getProgress(progress)
                            progress.progress
                        } catch (_: Throwable) {
                            // The transformer no longer reports progress; stop
                            // polling.
                            break
                        }
                        if (p != last) {
                            last = p
                            frozenMs = 0
                            onProgress(p)
                        } else {
                            frozenMs += 500
                            // Polls come every 500 ms, so the limit is about 1200 unchanged
                            // readings in a row (600000 / 500). Any change in the percentage
                            // resets the count, so a slow but moving encode is never killed.
                            if (frozenMs > STALL_KILL_MS) {
                                // cancel() is best-effort, so resume right away
                                // instead of waiting for a callback. A late
                                // onError()/onCompleted() then lands on a
                                // finished continuation and is ignored.
                                runCatching { transformer.cancel() }
                                if (cont.isActive) {
                                    cont.resume("кодировщик перестал отвечать")
                                }
                                break
                            }
                        }
                    }
                }
            }
        }

        if (failure != null) {
            part.delete()
            return Result.Failed(failure)
        }
        // Every failure path below deletes the partial file, so a run ends either with [dst] in
        // place or with no .dvpart left. Output under 10240 bytes counts as a failed write.
        if (!part.isFile || part.length() < MIN_OUTPUT_BYTES) {
            part.delete()
            return Result.Failed("результат не записался")
        }
        // Size is compared only after the output is known to be real.
        if (!Compress.resultIsWorthKeeping(srcSize, part.length())) {
            part.delete()
            return Result.NoGain
        }
        val out = File(dst)
        if (!part.renameTo(out)) {
            part.delete()
            return Result.Failed("не удалось переименовать результат")
        }
        // The reported size is read from the renamed final file.
        return Result.Ok(out.absolutePath, out.length())
    }
}
