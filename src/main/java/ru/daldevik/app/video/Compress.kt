package ru.daldevik.app.video

import ru.daldevik.app.core.Dates
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Сжатие видео — чистая предметка: уровень качества → параметры кодирования, а также оценка
 * итогового размера и суждение о смысле.
 */
object Compress {

    const val OUTPUT_EXT = ".mp4"
    const val SUFFIX = "_сжато"

    // Вердикты [judge].
    /** User picked a level that cannot improve this file. */
    const val POINTLESS = "pointless"
    /** Estimated output is too close to the original size. */
    const val DOUBTFUL = "doubtful"
    /** Estimated output is meaningfully smaller than the original. */
    const val WORTH = "worth"

    /**
     * Минимальная доля выигрыша: оценка или итог не меньше 95% исходника — выигрыш
     * недостаточен.
     */
    const val MIN_GAIN = 0.05
    /** Нижний предел битрейта видео. */
    const val MIN_VIDEO_KBPS = 64
    /** Надбавка на контейнер к оценке размера. */
    const val MUX_FACTOR = 1.02
    /**
     * The estimate never goes below 65,536 bytes, whatever the bitrate.
     */
    const val MUX_FLOOR = 64 * 1024L
    const val PART_EXT = ".dvpart"

    /** Частота кадров, когда у исходника она неизвестна. */
    const val DEFAULT_FPS = 30.0

    /**
     * Байтовый лимит имени файла: у имени с кириллицей байты ≠ символы, поэтому
     * имя ужимается по байтам, а не по символам.
     */
    const val MAX_NAME_BYTES = 255

    /** Уровень по умолчанию. */
    const val DEFAULT_LEVEL = "medium"

    /**
     * key/title/hint — ключ и подписи в кнопках; longSide — предел длинной стороны кадра;
     * bpp — эвристика «бит на пиксель»; fpsCap — потолок частоты кадров.
     */
    data class Level(
        val key: String,
        val title: String,
        val hint: String,
        val longSide: Int,
        val bpp: Double,
        val fpsCap: Double,
        val audioKbps: Int,
        val audioChannels: Int,
    )

    /**
     * Must contain DEFAULT_LEVEL, otherwise levelByKey throws on an unknown key.
     */
    val LEVELS: List<Level> = listOf(
        Level("strong", "Сильно",
            "480p — для почты и переписки",
            854,  0.085, 30.0, 64,  1),
        Level("medium", "Средне",
            "720p — разумная середина",
            1280, 0.105, 30.0, 96,  2),
        Level("light",  "Слабо",
            "1080p — почти как оригинал",
            1920, 0.110, 60.0, 128, 2),
    )

    /** Факты о файле, нужные для оценки. */
    data class Info(
        val path: String,
        val size: Long,
        val duration: Double,
        val width: Int,
        val height: Int,
        val fps: Double = DEFAULT_FPS,
        val hasAudio: Boolean = true,
        val audioChannels: Int = 2,
        val codec: String = "",
        val hdr: Boolean = false,
    ) {
        val name: String get() = path.substringAfterLast('/')
        /** Эффективный битрейт исходника целиком (video+audio) — крыша, дальше которой
         *  «сжатие» только раздувает. 0 — когда длительность неизвестна. */
        val sourceKbps: Double get() =
            if (duration <= 0) 0.0 else size * 8 / duration / 1000
    }

    /** Готовый рецепт на один прогон. */
    data class Plan(
        val level: String,
        val width: Int,
        val height: Int,
        val outFps: Double,
        val videoKbps: Int,
        val audioKbps: Int,
        val audioChannels: Int,
    ) { val totalKbps: Int get() = videoKbps + audioKbps }

    /** Уровень по ключу; неизвестный ключ — уровень по умолчанию. */
    fun levelByKey(key: String): Level =
        LEVELS.firstOrNull { it.key == key } ?: LEVELS.first { it.key == DEFAULT_LEVEL }

    /** Ближайшее целое, округленное вниз до четного, не меньше 2. */
    fun even(value: Double): Int {
        val n = value.roundToInt()
        // Odd results drop to the even number below. For example, 855 becomes 854 and 853.6 rounds
        // to 854, which is kept.
        return maxOf(2, n - (n % 2))
    }

    /**
     * Итоговый размер кадра: длинная сторона не больше [cap], вид не искажаем; стороны
     * четные.
     */
    fun outputSize(cap: Int, width: Int, height: Int): Pair<Int, Int> {
        // Sizes are clamped to at least 2, so zero or negative dimensions still give a finite
        // scale and a 2×2 minimum.
        val w = maxOf(2, width)
        val h = maxOf(2, height)
        val long = maxOf(w, h)
        if (long <= cap) return even(w.toDouble()) to even(h.toDouble())
        // For example, 1920×1080 with a cap of 1280 gives scale 0.667 and an output of 1280×720.
        val scale = cap.toDouble() / long
        return even(w * scale) to even(h * scale)
    }

    /** Битрейт видео: bpp × пиксели/сек, не ниже [MIN_VIDEO_KBPS]. */
    fun videoKbpsFor(width: Int, height: Int, fps: Double, bpp: Double): Int =
        maxOf(MIN_VIDEO_KBPS, (bpp * width * height * fps / 1000).roundToInt())

    /** Аудио не раздуваем: каналов по уровню не больше, чем в исходнике (неизвестно — 2). */
    fun audioFor(level: Level, hasAudio: Boolean, channels: Int): Pair<Int, Int> =
        if (!hasAudio) 0 to 0
        else level.audioKbps to maxOf(1, minOf(level.audioChannels,
            if (channels > 0) channels else 2))

    /** План энкода под уровень, с выходным размером/fps/аудио/битрейтом. Частота кадров
     *  ограничена потолком уровня; неизвестная — [DEFAULT_FPS].
     */
    fun makePlan(info: Info, levelKey: String): Plan {
        val lvl = levelByKey(levelKey)
        val (w, h) = outputSize(lvl.longSide, info.width, info.height)
        val srcFps = if (info.fps > 0.0) info.fps else DEFAULT_FPS
        // эффективный fps = меньшее из источника и потолка уровня (с допуском 0.5)
        val fps = if (srcFps <= lvl.fpsCap + 0.5) srcFps else lvl.fpsCap
        val (a, ch) = audioFor(lvl, info.hasAudio, info.audioChannels)
        // For example, medium at 1280×720 and 30 fps gives 0.105 × 921600 × 30 / 1000 = 2903 kbps
        // of video.
        return Plan(lvl.key, w, h, fps, videoKbpsFor(w, h, fps, lvl.bpp), a, ch)
    }

    /** Оценка итогового размера в байтах: полный битрейт плана × длительность с надбавкой
     *  [MUX_FACTOR], не меньше [MUX_FLOOR]. Без длительности 0, а не гадаем. */
    fun estimateBytes(plan: Plan, duration: Double): Long {
        if (duration <= 0.0) return 0L
        // For example, 2999 kbps over 60 s gives 179,940,000 bits, which is 22,492,500 bytes, or
        // 22,942,350 bytes after MUX_FACTOR.
        val bits = plan.totalKbps * 1000.0 * duration
        return maxOf(MUX_FLOOR, (bits / 8 * MUX_FACTOR).roundToLong())
    }

    fun judge(
        info: Info,
        plan: Plan,
        estimate: Long,
    ): Pair<String, String> {
        // Unknown duration must be checked first: sourceKbps would be 0 then, and any plan whose
        // frame is not reduced would wrongly be judged POINTLESS.
        if (info.duration <= 0.0 || info.size <= 0L) return DOUBTFUL to
            "длительность неизвестна — размер заранее не посчитать"
        // кадр не уменьшается, а битрейт плана не ниже 90% исходного — сжимать нечего
        if (plan.width >= info.width && plan.height >= info.height &&
            plan.totalKbps >= info.sourceKbps * 0.9) return POINTLESS to
            "уже сжат — этот уровень его не уменьшит"
        // When duration is known the estimate is at least MUX_FLOOR. A 100,000,000-byte source
        // needs an estimate under 95,000,000 bytes to be WORTH.
        if (estimate >= info.size * (1 - MIN_GAIN)) return DOUBTFUL to
            "выигрыш не гарантирован"
        return WORTH to ""
    }

    /** Короткая строка под уровнем («1280×720 · около 18 МБ»). Без оценки — «размер
     *  неизвестен», не «0 Б». */
    fun summaryLine(info: Info, plan: Plan): String {
        // The estimate is 0 only when duration is not positive, which is what selects "размер
        // неизвестен".
        val size = estimateBytes(plan, info.duration)
        val dims = "${plan.width}×${plan.height}"
        return if (size > 0) "$dims · около ${Dates.humanSize(size)}" else "$dims · размер неизвестен"
    }

    /** Суммарный прогноз по пачке. */
    fun batchEstimate(items: List<Pair<Info, Plan>>): Long =
        items.sumOf { (i, p) -> estimateBytes(p, i.duration) }

    /**
     * Путь рядом с исходником, без перезаписи существующего: первое свободное из
     * имя_сжато.mp4, имя_сжато_2.mp4, имя_сжато_3.mp4, ...
     */
    fun outputPath(srcPath: String, exists: (String) -> Boolean): String {
        // A path without '/' gives an empty dir, and the result is a bare file name.
        val dir = srcPath.substringBeforeLast('/', "")
        // A name without a dot keeps its whole text as the stem.
        val base = srcPath.substringAfterLast('/').substringBeforeLast('.')
        var path = build(dir, base, "", OUTPUT_EXT)
        var i = 2
        // Numbering starts at 2, so the first taken name gives "_2". The loop ends only when
        // exists returns false.
        while (exists(path)) { path = build(dir, base, "_$i", OUTPUT_EXT); i++ }
        return path
    }

    /** «dir/stem+SUFFIX+extra+ext». Основа (stem) ужимается по байтам, чтобы имя
     *  помещалось в [MAX_NAME_BYTES]. */
    private fun build(dir: String, stem: String, extra: String, ext: String): String {
        val anchor = "$SUFFIX$extra$ext"
        val anchor_n = anchor.toByteArray(Charsets.UTF_8).size
        // срезаем символы, пока основа не влезет в остаток байтового лимита;
        // каждый шаг убирает символ, значит цикл конечен.
        var base = stem
        // Keeps at least one character even if the anchor alone is near the limit. The anchor
        // "_сжато.mp4" takes 15 bytes, leaving 240 bytes for the stem, which is 120 Cyrillic
        // characters.
        while (base.toByteArray(Charsets.UTF_8).size + anchor_n > MAX_NAME_BYTES && base.length > 1) {
            base = base.dropLast(1)
        }
        val file = "$base$anchor"
        return if (dir.isNotEmpty()) "$dir/$file" else file
    }

    /** Частота кадров на выходе: исходная, если она не выше [cap] + 0.5, иначе [cap];
     *  неизвестная исходная — [DEFAULT_FPS].
     */
    fun outputFps(srcFps: Double, cap: Double): Double {
        // This is the same rule makePlan applies inline.
        val fps = if (srcFps > 0.0) srcFps else DEFAULT_FPS
        return if (fps <= cap + 0.5) fps else cap
    }

    /**
     * Итог стоит оставить, если он не пустой и меньше исходника хотя бы на [MIN_GAIN].
     */
    fun resultIsWorthKeeping(srcSize: Long, outSize: Long): Boolean =
        outSize > 0 && srcSize > 0 && outSize <= srcSize * (1 - MIN_GAIN)
}
