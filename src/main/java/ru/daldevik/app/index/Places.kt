package ru.daldevik.app.index

import kotlin.math.max
import ru.daldevik.app.core.Dates

/**
 * Coordinate places by spatial clustering: a file joins the nearest cluster
 * whose centroid lies within [DEFAULT_RADIUS_KM] of it, otherwise it starts a
 * new cluster. Candidates are looked up in a grid of cells of about the radius
 * size (3×3-cell neighbourhood search). Labels come from [Cities].
 */
object Places {

    const val DEFAULT_RADIUS_KM = 2.0

    /** Places with fewer files aren't shown. */
    const val MIN_PLACE_FILES = 2

    /**
     * Each place with its file ids; groups with fewer than [minFiles] files are
     * dropped. Sorted by file count descending, then by label.
     */
    fun build(
        points: List<Triple<Long, Double, Double>>,
        radiusKm: Double = DEFAULT_RADIUS_KM,
        minFiles: Int = MIN_PLACE_FILES,
    ): List<Pair<Place, List<Long>>> {
        if (points.isEmpty()) return emptyList()
        // Cell size in degrees, at about 111 km per degree of latitude: 2.0 km gives about 0.018°.
        // The floor keeps cells nonzero for a tiny or zero radius.
        val cell = max(
            radiusKm / 111.0,
            0.0005,
        )

        val clusters = ArrayList<Cluster>()
        val cellIndex = HashMap<Long, MutableList<Int>>()

        for ((id, lat, lon) in points) {
            val cx = (lat / cell).toInt()
            val cy = (lon / cell).toInt()
            var best = -1
            // Starting at the radius admits only clusters within it; with <= a tie goes to the
            // cluster scanned later.
            var bestD = radiusKm
            // Nearest cluster centroid within the radius among the neighbouring cells.
            for (dx in -1..1) for (dy in -1..1) {
                val bucket = cellIndex[cellKey(cx + dx, cy + dy)] ?: continue
                for (ci in bucket) {
                    val c = clusters[ci]
                    val d = Cities.haversineKm(lat, lon, c.lat, c.lon)
                    if (d <= bestD) {
                        bestD = d; best = ci
                    }
                }
            }
            if (best < 0) {
                val c = Cluster(lat, lon, id)
                clusters += c
                register(clusters, cell, cellIndex, clusters.size - 1)
            } else {
                clusters[best].add(id, lat, lon)
                // The centroid may have moved into another cell; old cell entries stay, so a
                // cluster can be listed under several cells.
                register(clusters, cell, cellIndex, best)
            }
        }
        // Group identical leaf labels together into one entry.
        return clusters.groupBy { Cities.placeLabel(it.lat, it.lon) }
            .mapValues { (_, cs) ->
                Triple(cs.first().lat, cs.first().lon, cs.flatMap { it.ids })
            }
            .filterValues { it.third.size >= minFiles }
            .entries
            .sortedWith(compareByDescending<Map.Entry<String, Triple<Double, Double, List<Long>>>> { it.value.third.size }
                .thenBy { it.key })
            .map { (label, t) ->
                val (lat, lon, ids) = t
                Place(
                    ident = "pl:$label",
                    label = label,
                    count = ids.size,
                    tooltip = "$label\n${Cities.coordLabel(lat, lon)}\n${Dates.filesCount(ids.size)}",
                ) to ids.toList()
            }
    }

    /**
     * The centroid is the running mean of all member coordinates.
     */
    private class Cluster(var lat: Double, var lon: Double, id: Long) {
        val ids = mutableListOf(id)
        val cells = HashSet<Long>()
        private var sumLat = lat
        private var sumLon = lon
        fun add(id: Long, la: Double, lo: Double) {
            ids += id; sumLat += la; sumLon += lo
            lat = sumLat / ids.size; lon = sumLon / ids.size
        }
    }

    private fun register(
        clusters: ArrayList<Cluster>,
        cell: Double,
        cellIndex: HashMap<Long, MutableList<Int>>,
        ci: Int,
    ) {
        val c = clusters[ci]
        val key = cellKey((c.lat / cell).toInt(), (c.lon / cell).toInt())
        // The cells set keeps a cluster out of the same bucket twice.
        if (c.cells.add(key)) cellIndex.getOrPut(key) { mutableListOf() }.add(ci)
    }

    /**
     * Keys stay distinct while |cy| is below 2,000,000; longitude ±180° at the 0.0005° floor gives
     * |cy| up to 360,000.
     */
    private fun cellKey(cx: Int, cy: Int): Long = cx.toLong() * 4_000_000 + cy
}
