package ru.daldevik.app.index

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.FileNotFoundException
import java.util.zip.GZIPInputStream
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Офлайн-справочник городов из assets: строки `название<TAB>широта<TAB>долгота`.
 * Ближайший город ищется по haversine — всё локально, без сети.
 */
object Cities {

    private const val TAG = "DiskViewPlaces"
    /** Ближе этого считаем, что точка В городе (подпись — только название, без «(N км)»). */
    const val EXACT_CITY_KM = 12.0
    /** В пределах этого — «Город (N км)», дальше — только координаты. */
    const val NEAR_CITY_KM = 80.0
    /** Шаг округления координаты для ключа мемо: 1/MEMO_GRID градуса. */
    private const val MEMO_GRID = 100

    /** Имена ассета в порядке предпочтения: сжатый gzip, затем сырой tsv. */
    val ASSET_NAMES = listOf("cities.tsv.gz", "cities.tsv")
    private val memo = HashMap<Long, Pair<String, Double>?>()
    // Индекс городов параллельными массивами: имя, широта, долгота.
    private var names = arrayOf<String>(); private var lats = DoubleArray(0); private var lons = DoubleArray(0)
    private var loaded = false

    /** Размер загруженного справочника, 0 — не загружен. */
    val size get() = names.size

    /** Грузит индекс городов из первого найденного ассета из [ASSET_NAMES]. Gzip распознаётся по
     *  магическим байтам, иначе читается сырой TSV. Битая строка пропускается. Повторный вызов
     *  ничего не делает. */
    @Synchronized
    fun load(ctx: Context) {
        if (loaded) return
        // Set before reading, so a failed load is not retried until reset() clears the flag.
        loaded = true
        try {
            val ln = ArrayList<String>(40000); val la = ArrayList<Double>(40000); val lo = ArrayList<Double>(40000)
            // Asset open errors are swallowed per name; only when none opens does the outer catch
            // log it.
            val src = ASSET_NAMES.firstNotNullOfOrNull { try { ctx.assets.open(it) } catch (e: Exception) { null } }
                ?: throw FileNotFoundException(ASSET_NAMES.joinToString())
            src.use { raw ->
                // Формат определяем по первым двум байтам (магия gzip 0x1f 0x8b), а не по имени файла.
                val buffered = if (raw is BufferedInputStream) raw else BufferedInputStream(raw)
                // mark/reset returns the two sniffed bytes to the stream, so the gzip or text
                // reader still gets them.
                buffered.mark(2)
                val head = ByteArray(2)
                val n = buffered.read(head)
                buffered.reset()
                val stream = if (n == 2 && head[0] == 0x1f.toByte() && head[1] == 0x8b.toByte()) {
                    GZIPInputStream(buffered)
                } else {
                    buffered
                }
                stream.bufferedReader().forEachLine { line ->
                    val c = line.split('\t')
                    if (c.size < 3) return@forEachLine
                    val a = c[1].toDoubleOrNull() ?: return@forEachLine
                    val o = c[2].toDoubleOrNull() ?: return@forEachLine
                    ln.add(c[0]); la.add(a); lo.add(o)
                }
            }
            names = ln.toTypedArray(); lats = la.toDoubleArray(); lons = lo.toDoubleArray()
            Log.i(TAG, "справочник городов: ${names.size} записей")
        } catch (e: Exception) {
            // Без справочника места подписываются координатами.
            Log.w(TAG, "справочник городов не прочитан: $e — места подпишем координатами")
        }
    }

    /** Сброс индекса и мемо. */
    @Synchronized
    fun reset() { names = arrayOf(); lats = DoubleArray(0); lons = DoubleArray(0); loaded = false; memo.clear() }

    /** Тестовый хук: подменить справочник произвольным набором точек. */
    @Synchronized
    fun setForTest(cities: List<Triple<String, Double, Double>>) {
        names = cities.map { it.first }.toTypedArray()
        lats = cities.map { it.second }.toDoubleArray()
        lons = cities.map { it.third }.toDoubleArray()
        loaded = true
        memo.clear()
    }

    /** Расстояние по гаверсинусу, км. */
    fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371.0
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2); val dLa = Math.toRadians(lat2 - lat1); val dLo = Math.toRadians(lon2 - lon1)
        val a = sin(dLa / 2) * sin(dLa / 2) + cos(p1) * cos(p2) * sin(dLo / 2) * sin(dLo / 2)
        // min(1.0, …) keeps asin in range when rounding pushes sqrt(a) slightly above 1.
        return 2 * r * asin(min(1.0, sqrt(a)))
    }

    /** Ближайший город и расстояние до него, км; null — справочник пуст или рядом ничего нет.
     *  Результаты мемоизируются по округлённой координате; при переполнении мемо сбрасывается целиком. */
    @Synchronized
    fun nearest(lat: Double, lon: Double): Pair<String, Double>? {
        // The key packs 0.01° cells: rounded lon stays within ±18000, below the 1_000_000 stride,
        // so rows never overlap. Example: 55.7558, 37.6173 gives 5576 * 1_000_000 + 3762.
        val key = (lat * MEMO_GRID).roundToInt() * 1_000_000L + (MEMO_GRID * lon).roundToInt()
        // Checks the key, not the value, so a cached null (no city nearby) is also a hit and skips
        // the search.
        if (key in memo) return memo[key]
        val result = search(lat, lon)
        // Past 20_000 entries the whole memo is dropped instead of evicting single keys.
        if (memo.size > 20_000) memo.clear()
        memo[key] = result
        return result
    }

    private fun search(lat: Double, lon: Double): Pair<String, Double>? {
        if (names.isEmpty()) return null
        // Окно ±NEAR_CITY_KM в градусах (по долготе — с поправкой на широту); внутри окна — гаверсинус.
        val radiusDeg = NEAR_CITY_KM / 111.0
        // Example: radiusDeg is 80/111 ≈ 0.72°. The 0.15 floor caps the longitude window at about
        // 4.8° near the poles.
        val lonRadius = radiusDeg / max(0.15, cos(Math.toRadians(lat)))
        var best = Double.MAX_VALUE; var bestName: String? = null
        for (i in names.indices) {
            // A cheap box test that skips haversine for most cities. Box corners reach past 80 km,
            // so the result can exceed NEAR_CITY_KM.
            val dLat = abs(lats[i] - lat); if (dLat > radiusDeg) continue
            // Across the 180° meridian the short way round is 360° less.
            val dLon = abs(lons[i] - lon).let { min(it, 360 - it) }; if (dLon > lonRadius) continue
            val d = haversineKm(lat, lon, lats[i], lons[i])
            if (d < best) { best = d; bestName = names[i] }
        }
        return bestName?.let { it to best }
    }

    /** Подпись координатами; десятичный разделитель — запятая. */
    fun coordLabel(lat: Double, lon: Double): String =
        "%.3f°, %.3f°".format(lat, lon).replace('.', ',')

    /** Подпись точки: название города, если точка в нём; «Город (N км)» в пределах [NEAR_CITY_KM];
     *  иначе координаты. */
    fun placeLabel(lat: Double, lon: Double): String {
        val near = nearest(lat, lon) ?: return coordLabel(lat, lon)
        val (name, km) = near
        return when {
            km <= EXACT_CITY_KM -> name
            // %.0f rounds, so 12.4 km shows as "(12 км)".
            km <= NEAR_CITY_KM -> "$name (%.0f км)".format(km)
            else -> coordLabel(lat, lon)
        }
    }
}
