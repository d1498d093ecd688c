/*
 * Wraps a private SharedPreferences store named "settings" in typed properties: each getter reads
 * its key with a default, and each setter writes with apply(). Some properties validate their
 * values. Numeric sizes are clamped on both read and write. Sort mode and event gap accept only
 * values from the companion lists: a setter ignores anything else, and a getter falls back to a
 * default. Recent roots are stored as one newline-joined string capped at MAX_RECENT, and
 * rememberRoot updates that list and lastRoot together.
 */
package ru.daldevik.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Настройки приложения, хранятся в SharedPreferences.
 */
class Prefs(context: Context) {

    /**
     * Every property below reads and writes this single store, with keys grouped by prefixes such
     * as "ui/", "share/" and "webshare/".
     */
    private val sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var lastRoot: String
        get() = sp.getString("ui/last_root", "") ?: ""
        set(value) {
            sp.edit().putString("ui/last_root", value).apply()
        }

    /**
     * The list is stored newline-joined, so a path containing a newline would come back as
     * separate entries; blank pieces, including the empty default, are dropped, so an unset key
     * yields an empty list.
     */
    var recentRoots: List<String>
        get() = (sp.getString("ui/recent_roots", "") ?: "")
            .split('\n').filter { it.isNotBlank() }
        set(value) {
            // Only the first MAX_RECENT entries are kept, so the oldest items fall off the end.
            sp.edit().putString("ui/recent_roots", value.take(MAX_RECENT).joinToString("\n")).apply()
        }

    /**
     * Moves the path to the front without duplicating it, e.g. [b, a, c] with a remembered becomes
     * [a, b, c]; a blank path changes neither the list nor lastRoot.
     */
    fun rememberRoot(path: String) {
        if (path.isBlank()) return
        recentRoots = (listOf(path) + recentRoots.filter { it != path })
        lastRoot = path
    }

    /**
     * lastRoot is left as is, so it may still name a path that is no longer in the list.
     */
    fun forgetRoot(path: String) {
        recentRoots = recentRoots.filter { it != path }
    }

    /** Размер плитки, ограничен 96..320. */
    var thumbSize: Int
        get() = sp.getInt("ui/thumb_size", 168).coerceIn(96, 320)
        set(value) {
            // Clamping on write as well as read means an out-of-range value such as 400 is stored
            // as 320.
            sp.edit().putInt("ui/thumb_size", value.coerceIn(96, 320)).apply()
        }

    var sortMode: String
        get() {
            val v = sp.getString("ui/sort_mode", null)
            // A missing value, or one no longer listed in SORT_MODES, reads as "date_desc".
            return if (v != null && v in SORT_MODES) v else "date_desc"
        }
        set(value) {
            // An unknown mode is silently ignored, and the previously stored value stays.
            if (value in SORT_MODES) sp.edit().putString("ui/sort_mode", value).apply()
        }

    /** Разрыв между событиями, часы; допустимы только значения из EVENT_GAPS. */
    var eventGapHours: Int
        get() = sp.getInt("ui/event_gap_hours", 12).let { if (it in EVENT_GAPS) it else 12 }
        set(value) {
            // A value outside EVENT_GAPS, e.g. 6, is not stored, and the getter returns 12 for
            // anything invalid.
            if (value in EVENT_GAPS) sp.edit().putInt("ui/event_gap_hours", value).apply()
        }

    // --- «Поделиться» ---

    /** Порог вопроса при отправке, МБ; не меньше 0. */
    var shareAskMb: Int
        get() = sp.getInt("share/ask_mb", 8).coerceAtLeast(0)
        set(value) {
            // Negative input is stored as 0, so the stored value is never below zero.
            sp.edit().putInt("share/ask_mb", value.coerceAtLeast(0)).apply()
        }

    /** Порог для видео, МБ; не меньше 0. */
    var shareVideoMb: Int
        get() = sp.getInt("share/video_mb", 200).coerceAtLeast(0)
        set(value) {
            sp.edit().putInt("share/video_mb", value.coerceAtLeast(0)).apply()
        }

    /** Длинная сторона при сжатии, ограничена 640..4096. */
    var shareLongSide: Int
        get() = sp.getInt("share/long_side", 2048).coerceIn(640, 4096)
        set(value) {
            sp.edit().putInt("share/long_side", value.coerceIn(640, 4096)).apply()
        }

    // --- веб-галереи ---

    var webshareBase: String
        get() = sp.getString("webshare/base", "").let { if (it.isNullOrBlank()) "https://gallery.example" else it }
        set(value) {
            // Any value is stored as given, even a blank one; reading a blank or missing value
            // returns the built-in default base instead.
            sp.edit().putString("webshare/base", value).apply()
        }

    var webshareInstall: String
        get() = sp.getString("webshare/install", "") ?: ""
        set(value) {
            sp.edit().putString("webshare/install", value).apply()
        }

    /** Токен веб-галерей; пусто — токена нет. */
    var webshareToken: String
        get() = sp.getString("webshare/token", "") ?: ""
        set(value) {
            sp.edit().putString("webshare/token", value).apply()
        }

    /** Почта веб-галерей, сохраняется без пробелов по краям. */
    var webshareEmail: String
        get() = sp.getString("webshare/email", "") ?: ""
        set(value) {
            sp.edit().putString("webshare/email", value.trim()).apply()
        }

    /** Согласие на отправку данных на сервер. */
    var webshareConsent: Boolean
        get() = sp.getBoolean("webshare/consent", false)
        set(value) {
            sp.edit().putBoolean("webshare/consent", value).apply()
        }

    var webshareWifiOnly: Boolean
        get() = sp.getBoolean("webshare/wifi_only", false)
        set(value) {
            sp.edit().putBoolean("webshare/wifi_only", value).apply()
        }

    /** Следить за новыми фото. */
    var watchEnabled: Boolean
        get() = sp.getBoolean("watch/enabled", true)
        set(value) {
            sp.edit().putBoolean("watch/enabled", value).apply()
        }

    /** Имя альбома для избранного, сохраняется без пробелов по краям. */
    var favAlbum: String
        get() = sp.getString("fav/album", "") ?: ""
        set(value) {
            sp.edit().putString("fav/album", value.trim()).apply()
        }

    /** Уровень сжатия, по умолчанию "medium". */
    var compressLevel: String
        get() = sp.getString("compress/level", null) ?: "medium"
        set(value) {
            // Unlike sortMode, any string is accepted here; only a missing key reads as "medium".
            sp.edit().putString("compress/level", value).apply()
        }

    /** Целевая папка организатора. */
    var organizeTarget: String
        get() = sp.getString("org/target", "") ?: ""
        set(value) {
            sp.edit().putString("org/target", value).apply()
        }

    /** Переименовывать файлы при организации. */
    var organizeRename: Boolean
        get() = sp.getBoolean("org/rename", true)
        set(value) {
            sp.edit().putBoolean("org/rename", value).apply()
        }

    // --- обновления ---

    /** Код версии обновления, о которой не напоминать. */
    var skipUpdateCode: Int
        get() = sp.getInt("updates/skip_code", 0)
        set(value) {
            // The default of 0 means no version is skipped until one is written.
            sp.edit().putInt("updates/skip_code", value).apply()
        }

    /** Часовой пояс индекса; по умолчанию пусто. */
    var indexTimeZone: String
        get() = sp.getString("index/tz", "") ?: ""
        set(value) {
            sp.edit().putString("index/tz", value).apply()
        }

    companion object {
        /**
         * Cap applied when recentRoots is written.
         */
        const val MAX_RECENT = 8
        /**
         * Allowed values checked by both the sortMode getter and setter.
         */
        val SORT_MODES = listOf("date_desc", "date_asc", "size_desc", "size_asc", "name_asc")
        /**
         * Allowed event gaps in hours; the default of 12 is one of them.
         */
        val EVENT_GAPS = listOf(4, 12, 24, 48)
    }
}
