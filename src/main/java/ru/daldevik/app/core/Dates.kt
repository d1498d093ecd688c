/*
 * Extracts dates embedded in file names as epoch seconds and renders timestamps, sizes, durations
 * and counts as Russian text. tsFromName tries a year-first pattern, then a day/month-year
 * pattern; makeTs validates each match against a year range and the calendar. Both parsing and
 * every formatter go through the device's default time zone, so results shift with it. effectiveTs
 * picks which timestamp to use, skipping nulls and zeros.
 */
package ru.daldevik.app.core

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.roundToLong

/**
 * Даты из имён файлов и их отображение.
 */
object Dates {

    /**
     * Nominative month names indexed by month minus one; MONTHS_GEN holds the genitive forms used
     * after a day number.
     */
    val MONTHS_NOM = listOf(
        "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
        "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"
    )
    val MONTHS_GEN = listOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря"
    )

    /**
     * Month numbers outside 1..12 give "?" instead of throwing.
     */
    fun monthName(month: Int) = if (month in 1..12) MONTHS_NOM[month - 1] else "?"
    fun monthGen(month: Int) = if (month in 1..12) MONTHS_GEN[month - 1] else "?"

    const val MIN_YEAR = 1990
    /**
     * Optional single separator used by NAME_DATE, which reads year first with an optional time,
     * e.g. IMG_20240704_120530123 gives 2024-07-04 12:05:30, with the trailing 123 ignored.
     */
    private const val SEP = "[-._ ]?"

    // --- дата из имени файла ---

    private val NAME_DATE = Regex(
        "(?<!\\d)(?<y>(?:19|20)\\d{2})$SEP(?<mo>\\d{2})$SEP(?<d>\\d{2})" +
            "(?:[-._ tT]{0,2}(?<h>\\d{2})$SEP(?<mi>\\d{2})$SEP(?<s>\\d{2})\\d{0,3})?(?!\\d)"
    )
    /**
     * One- or two-digit day and month with mandatory separators, e.g. 4.7.2024; the lookarounds
     * stop it from matching inside longer runs of digits.
     */
    private val NAME_DATE_DMY = Regex(
        "(?<!\\d)(?<a>\\d{1,2})[-._](?<b>\\d{1,2})[-._](?<y>(?:19|20)\\d{2})(?!\\d)"
    )

    private fun makeTs(
        year: Int, month: Int, day: Int,
        hour: Int = 0, minute: Int = 0, second: Int = 0
    ): Long? {
        // Years before MIN_YEAR or after next year are rejected, so a stray number such as
        // 20991231 is not taken as a date.
        if (year < MIN_YEAR || year > ZonedDateTime.now().year + 1) return null
        // недопустимое время целиком заменяется полуночью
        val (h, mi, s) = if (hour <= 23 && minute <= 59 && second <= 59) {
            Triple(hour, minute, second)
        } else {
            Triple(0, 0, 0)
        }
        // LocalDateTime.of throws for impossible days, and in a daylight-saving gap atZone shifts
        // the time forward instead of failing.
        return try {
            LocalDateTime.of(year, month, day, h, mi, s)
                .atZone(ZoneId.systemDefault())
                .toEpochSecond()
        } catch (e: Exception) {
            null // некорректная дата (31 февраля и т.п.)
        }
    }

    /** Дата/время из имени файла. */
    fun tsFromName(name: String): Long? {
        // Only the last extension is removed; a name with no dot is used whole.
        val stem = name.substringBeforeLast('.', name)
        // Matches are tried in order, and an invalid one, e.g. month 13, moves on to the next.
        for (m in NAME_DATE.findAll(stem)) {
            val ts = makeTs(
                m.groups["y"]!!.value.toInt(),
                m.groups["mo"]!!.value.toInt(),
                m.groups["d"]!!.value.toInt(),
                m.groups["h"]?.value?.toInt() ?: 0,
                m.groups["mi"]?.value?.toInt() ?: 0,
                m.groups["s"]?.value?.toInt() ?: 0
            )
            if (ts != null) return ts
        }
        for (m in NAME_DATE_DMY.findAll(stem)) {
            // For 05.07.2024, day-first gives 5 July; for 07.13.2024, day-first fails on month 13,
            // so month-first gives 13 July.
            val y = m.groups["y"]!!.value.toInt()
            val a = m.groups["a"]!!.value.toInt()
            val b = m.groups["b"]!!.value.toInt()
            makeTs(y, b, a)?.let { return it } // сначала ДД.ММ.ГГГГ, затем ММ.ДД.ГГГГ
            makeTs(y, a, b)?.let { return it }
        }
        return null
    }

    /** Порядок: дата из имени, затем дата съёмки, затем mtime; нули пропускаются. */
    fun effectiveTs(nameTs: Long?, shotTs: Long?, mtime: Long) =
        nameTs?.takeIf { it != 0L } ?: shotTs?.takeIf { it != 0L } ?: mtime

    /** Дата съёмки, если она есть и не ноль, иначе mtime. */
    fun effectiveTs(shotTs: Long?, mtime: Long) = shotTs?.takeIf { it != 0L } ?: mtime

    // --- форматирование ---

    fun local(ts: Long): ZonedDateTime =
        Instant.ofEpochSecond(ts).atZone(ZoneId.systemDefault())

    /**
     * Pair of calendar year and 1-based month in the system zone.
     */
    fun yearMonth(ts: Long) = local(ts).let { it.year to it.monthValue }

    /** «4 июля 2026 12:05». */
    fun formatDate(ts: Long): String {
        val z = local(ts)
        return "%d %s %d %02d:%02d".format(
            z.dayOfMonth, monthGen(z.monthValue), z.year, z.hour, z.minute
        )
    }

    /** «4 июля 2026». */
    fun formatDay(ts: Long): String {
        val z = local(ts)
        return "%d %s %d".format(z.dayOfMonth, monthGen(z.monthValue), z.year)
    }

    /** «4–5 июля 2026» / «29 июня — 5 июля 2025». */
    fun formatRange(startTs: Long, endTs: Long): String {
        val start = local(startTs)
        val end = local(endTs)
        // Two times on the same local date, however far apart, print as a single day.
        if (start.toLocalDate() == end.toLocalDate()) return formatDay(startTs)
        if (start.year == end.year && start.monthValue == end.monthValue) {
            return "%d–%d %s %d".format(
                start.dayOfMonth, end.dayOfMonth, monthGen(start.monthValue), start.year
            )
        }
        if (start.year == end.year) {
            return "%d %s — %d %s %d".format(
                start.dayOfMonth, monthGen(start.monthValue),
                end.dayOfMonth, monthGen(end.monthValue), start.year
            )
        }
        // When the years differ, both ends are written out in full.
        return "${formatDay(startTs)} — ${formatDay(endTs)}"
    }

    /**
     * Divides by 1024 until the value is below 1024 or the unit reaches ТБ; bytes get no decimals
     * and larger units one decimal with a comma, e.g. 1536 becomes "1,5 КБ".
     */
    fun humanSize(size: Long): String {
        var v = size.toDouble()
        for (unit in listOf("Б", "КБ", "МБ", "ГБ", "ТБ")) {
            if (v < 1024.0 || unit == "ТБ") {
                return if (unit == "Б") "%.0f %s".format(v, unit)
                else "%.1f %s".format(v, unit).replace('.', ',')
            }
            v /= 1024.0
        }
        return "%.1f ТБ".format(v).replace('.', ',')
    }

    fun humanDuration(seconds: Double?): String {
        if (seconds == null || seconds <= 0) return ""
        // Rounds to whole seconds first, e.g. 3725.6 becomes 3726 and prints as "1:02:06"; null,
        // zero and negative inputs return an empty string.
        val t = seconds.roundToLong()
        val h = t / 3600
        val m = (t % 3600) / 60
        val s = t % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    /** Русская множественная форма: 1 файл / 2 файла / 5 файлов / 11 файлов. */
    fun plural(count: Int, one: String, few: String, many: String): String = when {
        // Teens are checked before the last digit, so 112 gives "файлов" while 21 gives "файл" and
        // 22 gives "файла".
        count % 100 in 11..14 -> many
        count % 10 == 1 -> one
        count % 10 in 2..4 -> few
        else -> many
    }

    /**
     * E.g. 3 gives "3 файла".
     */
    fun filesCount(count: Int) =
        "$count " + plural(count, "файл", "файла", "файлов")
}
