package ru.daldevik.app.index

import ru.daldevik.app.core.Dates
import kotlin.math.max

/**
 * Сборка событий по времени.
 * Файлы, разделённые паузой не больше gapHours, склеиваются в одно событие.
 * События со слишком малым числом файлов (minFiles) отбрасываются как шум.
 * На входе (fileId, momentTs); на выходе события новее → старее с их fileIds.
 */
object Events {

    const val MIN_EVENT_FILES = 2

    fun cluster(items: List<Pair<Long, Long>>, gapHours: Int = 12, minFiles: Int = MIN_EVENT_FILES): List<Pair<Event, List<Long>>> {
        if (items.isEmpty()) return emptyList()
        // The gap is at least one hour; the default of 12 gives 43200 seconds.
        val gapSeconds = max(1, gapHours) * 3600L
        val sorted = items.sortedBy { it.second }
        val clusters = ArrayList<Cluster>()
        var cur = Cluster(sorted[0].second, sorted[0].second, mutableListOf(sorted[0].first))
        for (i in 1 until sorted.size) {
            val (id, ts) = sorted[i]
            // The gap is measured from the latest file, so a chain of short pauses may span more
            // than gapHours. A pause of exactly gapSeconds stays joined.
            if (ts - cur.endTs > gapSeconds) {
                clusters.add(cur)
                cur = Cluster(ts, ts, mutableListOf(id))
            } else {
                cur.endTs = ts
                cur.ids.add(id)
            }
        }
        clusters.add(cur)

        return clusters
            .filter { it.ids.size >= minFiles }
            .sortedByDescending { it.startTs }
            .map { c ->
                val label = Dates.formatRange(c.startTs, c.endTs)
                // Cluster starts differ by more than gapSeconds, so each ident is unique.
                Event("ev" + c.startTs, label, c.ids.size, label + "\n" + Dates.filesCount(c.ids.size)) to c.ids.toList()
            }
    }

    class Cluster(var startTs: Long, var endTs: Long, val ids: MutableList<Long>)
}
