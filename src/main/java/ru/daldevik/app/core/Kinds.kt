/*
 * Sorts file names into the three kind codes by MIME type or extension, and decides which
 * directories and files a scan passes over. It also tells screenshots apart from camera shots. It
 * does this by camera make, a /Screenshots/ path, name prefixes, or dimensions that match a common
 * screen resolution in either orientation.
 */
package ru.daldevik.app.core

object Kinds {
    const val VIDEO = 0
    const val PHOTO = 1
    const val OTHER = 2

    val NAMES = mapOf(VIDEO to "Видео", PHOTO to "Фото", OTHER to "Другие файлы")

    val PHOTO_EXT = setOf(
        "jpg", "jpeg", "jpe", "jfif", "png", "gif", "bmp", "webp", "heic", "heif",
        "tif", "tiff", "avif", "ico", "dng", "cr2", "nef", "arw", "orf", "rw2", "raf"
    )
    val VIDEO_EXT = setOf(
        "mp4", "m4v", "mov", "avi", "mkv", "wmv", "flv", "webm", "mpg", "mpeg",
        "mts", "m2ts", "ts", "3gp", "3g2", "vob", "mxf", "ogv", "asf", "divx"
    )
    // служебные файлы, не пользовательские
    val JUNK_NAMES = setOf("desktop.ini", "thumbs.db", ".ds_store", "ehthumbs.db", ".nomedia")
    val SKIP_DIR_NAMES = setOf(
        ".diskview", ".thumbnails", ".trashed", "lost.dir",
        ".android_secure",
        "cache", "code_cache"   // обычные названия папок с системным кешем
    )
    val SKIP_PATH_SUFFIXES = setOf("/Android/data", "/Android/obb")

    private val SCREENSHOT_NAME = Regex(
        "^(screenshot|screen[ _-]?shot|снимок[ _-]?экрана|скриншот|снимок|безымянный)",
        RegexOption.IGNORE_CASE
    )
    val SCREEN_SIZES = setOf(
        1280 to 720, 1366 to 768, 1440 to 900, 1600 to 900, 1680 to 1050, 1920 to 1080, 1920 to 1200,
        2560 to 1080, 2560 to 1440, 2560 to 1600, 3440 to 1440, 3840 to 2160, 1024 to 768, 1280 to 800, 1280 to 1024,
        750 to 1334, 828 to 1792, 1080 to 1920, 1080 to 2340, 1125 to 2436, 1170 to 2532,
        1179 to 2556, 1284 to 2778, 1290 to 2796, 1440 to 2560, 1440 to 3040, 1440 to 3200,
        720 to 1280, 640 to 1136
    )

    fun isUnderDcim(path: String): Boolean = path.contains("/DCIM/", ignoreCase = true)

    /**
     * Returns the text after the last dot, lowercased, or an empty string when there is no dot;
     * "a.tar.GZ" gives "gz" and ".nomedia" gives "nomedia".
     */
    fun extension(name: String): String = name.substringAfterLast('.', "").lowercase()

    fun classify(name: String): Int {
        val e = extension(name)
        if (e.isEmpty()) return OTHER
        if (e in PHOTO_EXT) return PHOTO
        if (e in VIDEO_EXT) return VIDEO
        return OTHER
    }

    /** Вид по MIME; если MIME нет или он не image/video — по расширению. */
    fun classifyMime(mime: String?, name: String): Int {
        if (mime == null) return classify(name)
        return when {
            // A MIME prefix overrides the extension, so "clip.mp4" reported as image/jpeg counts
            // as PHOTO.
            mime.startsWith("image/") -> PHOTO
            mime.startsWith("video/") -> VIDEO
            else -> classify(name)
        }
    }

    fun shouldSkipDir(name: String, absPath: String): Boolean {
        // Any dot-prefixed directory is skipped here, which already covers the dotted entries of
        // SKIP_DIR_NAMES; the set adds plain names matched case-insensitively, such as "Cache".
        if (name.startsWith(".")) return true
        if (name.lowercase() in SKIP_DIR_NAMES) return true
        // Matched case-sensitively against the end of the absolute path, so only the directory
        // ".../Android/data" itself matches, not ".../android/data".
        for (s in SKIP_PATH_SUFFIXES) if (absPath.endsWith(s)) return true
        return false
    }

    fun shouldSkipFile(name: String, size: Long): Boolean {
        // Empty files and dot-prefixed names are dropped before the JUNK_NAMES lookup, which
        // compares in lowercase so "Thumbs.db" matches.
        if (size <= 0) return true
        if (name.startsWith(".")) return true
        return name.lowercase() in JUNK_NAMES
    }

    fun looksLikeScreenshotName(name: String): Boolean {
        val base = name.substringBeforeLast('.', name).trim()
        return SCREENSHOT_NAME.containsMatchIn(base)
    }

    fun isScreenshot(
        name: String, camMake: String, width: Int, height: Int,
        path: String = "",
        screenSizes: Set<Pair<Int, Int>> = SCREEN_SIZES
    ): Boolean {
        // A camera make rules out a screenshot before any other test, even inside a Screenshots
        // folder.
        if (camMake.isNotEmpty()) return false
        if (path.contains("/Screenshots/", ignoreCase = true)) return true
        if (looksLikeScreenshotName(name)) return true
        // размер совпадает с типичным разрешением экрана в любой ориентации
        return width > 0 && height > 0 && ((width to height in screenSizes) || (height to width in screenSizes))
    }
}
