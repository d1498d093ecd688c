/*
 * Flags photos and videos that look like throwaway messenger or low-value media, returning true
 * with a Russian reason text, or false with an empty reason. The photo and video checks each first
 * rule out files that show signs of a real capture, such as a shot time or a DCIM path. Only then
 * do they test name patterns and size limits. verdict picks a check by the Kinds code and keeps
 * only the flag.
 */
package ru.daldevik.app.core

/**
 * Эвристика "выглядит как ненужный мусор".
 * Возвращает verdict + причину. Это ПОДСКАЗКА, а не решение.
 */
object Junk {
    // Пороги
    const val PHOTO_MAX_BYTES = 400 * 1024L
    const val PHOTO_MAX_SIDE = 1280
    const val TINY_SIDE = 320
    const val STICKER_SIDE = 512
    const val GIF_MAX_BYTES = 2 * 1024 * 1024L
    const val VIDEO_MAX_SECONDS = 90
    const val VIDEO_MAX_HEIGHT = 720
    const val VIDEO_MAX_KBPS = 1100

    // имена с мессенджеров
    private val MESSENGER_PHOTO = Regex(
        "^(img-\\d{8}-wa\\d+|photo_\\d{4}-\\d{2}-\\d{2}[_ ]\\d{2}-\\d{2}-\\d{2}|viber[ _-]?image|sticker)",
        RegexOption.IGNORE_CASE
    )
    private val MESSENGER_VIDEO = Regex(
        "^(vid-\\d{8}-wa\\d+|video_\\d{4}-\\d{2}-\\d{2}[_ ]\\d{2}-\\d{2}-\\d{2}|viber[ _-]?video)",
        RegexOption.IGNORE_CASE
    )
    // расширения, в которых мессенджеры отдают видео
    val MESSENGER_VIDEO_EXT = setOf("mp4", "m4v", "webm")

    fun photoVerdict(
        name: String, size: Long, width: Int, height: Int, camMake: String,
        shotTs: Long?, hasGps: Boolean, isScreenshot: Boolean,
        path: String = ""
    ): Pair<Boolean, String> {
        // A camera make, a non-zero shot time, GPS or the screenshot flag each mean a real
        // capture, so they win over every later rule; a null shotTs counts as zero.
        if (camMake.isNotEmpty() || (shotTs ?: 0L) != 0L || hasGps || isScreenshot) {
            return false to ""
        }
        if (Kinds.isUnderDcim(path)) return false to ""
        // The second argument keeps the whole name when there is no dot, so "sticker" still gives
        // the base "sticker".
        val base = name.substringBeforeLast('.', name).trim()
        val ext = Kinds.extension(name)
        if (MESSENGER_PHOTO.containsMatchIn(base)) {
            return true to "имя из мессенджера"
        }
        val side = maxOf(width, height)
        // Zero width and height mean unknown dimensions, so the side rules start at 1; for
        // example, 300x200 gives side 300, which is below 320.
        if (side in 1 until TINY_SIDE) {
            return true to "слишком мелкое для фотографии"
        }
        if (ext == "webp" && side in 1..STICKER_SIDE) {
            return true to "похоже на стикер"
        }
        if (ext == "gif" && size in 1..GIF_MAX_BYTES) {
            return true to "гифка"
        }
        // Final fallback: for example, 1024x768 at 150 KB (side 1024 ≤ 1280, size ≤ 409600) is
        // flagged.
        if (side in 1..PHOTO_MAX_SIDE && size in 1..PHOTO_MAX_BYTES) {
            return true to "мелкое и лёгкое, без данных съёмки"
        }
        return false to ""
    }

    fun videoVerdict(
        name: String, size: Long, duration: Double?, width: Int, height: Int,
        shotTs: Long?,
        path: String = ""
    ): Pair<Boolean, String> {
        val base = name.substringBeforeLast('.', name).trim()
        val ext = Kinds.extension(name)
        if ((shotTs ?: 0L) != 0L) return false to ""
        // рассматриваются только форматы, в которых видео отдают мессенджеры
        if (ext !in MESSENGER_VIDEO_EXT) return false to ""
        if (Kinds.isUnderDcim(path)) return false to ""
        // Names containing "_сжато" are never flagged, even when they also match the messenger
        // pattern checked next.
        if (base.contains("_сжато")) {
            return false to ""
        }
        if (MESSENGER_VIDEO.containsMatchIn(base)) {
            return true to "имя из мессенджера"
        }
        // нет даты съёмки + короткое + сильно пережатое
        if (duration != null && duration > 0.0 && size > 0 && height > 0) {
            // Approximate kilobits per second from file size, with integer division before the
            // Double division; for example, 6,000,000 bytes over 60 s gives 48000 / 60 = 800 kbps,
            // under the 1100 limit.
            val kbps = (size * 8) / 1000 / duration
            if (height <= VIDEO_MAX_HEIGHT && kbps < VIDEO_MAX_KBPS && duration <= VIDEO_MAX_SECONDS) {
                return true to "пережатый короткий ролик без даты съёмки"
            }
        }
        return false to ""
    }

    /** verdict по виду (Kinds.VIDEO / PHOTO / OTHER) */
    fun verdict(
        kind: Int, name: String, size: Long, duration: Double?, width: Int, height: Int,
        camMake: String, shotTs: Long?, hasGps: Boolean, isScreenshot: Boolean,
        path: String = ""
    ): Boolean = when (kind) {
        Kinds.VIDEO -> videoVerdict(name, size, duration, width, height, shotTs, path).first
        Kinds.PHOTO -> photoVerdict(name, size, width, height, camMake, shotTs, hasGps, isScreenshot, path).first
        else -> false
    }
}
