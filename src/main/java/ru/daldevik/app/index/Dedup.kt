package ru.daldevik.app.index

import ru.daldevik.app.core.Hashes
import ru.daldevik.app.data.FileRow

/**
 * Поиск дублей: сначала по тривиальному признаку (размер), затем по точному хешу
 * содержимого, затем — схожие файлы по 64-битному хешу с расстоянием Хэмминга.
 *
 * [suggestKeep] подсказывает, какую копию из группы оставить.
 */
object Dedup {

    data class Result(
        val exact: List<List<FileRow>> = emptyList(),
        val similar: List<List<FileRow>> = emptyList()
    ) {
        val totalFiles: Int get() = exact.sumOf { it.size } + similar.sumOf { it.size }
        /** сколько освободится, если оставить по одной (самой большой) копии в каждой группе */
        val excessBytes: Long
            get() = (exact + similar).sumOf { g -> g.sumOf { it.size } - (g.maxOfOrNull { it.size } ?: 0L) }
        val ids: List<Long> get() = (exact + similar).flatten().map { it.id }
    }

    /** Кандидаты по размеру — пары (id, size); возвращает id файлов с размером-двойником. */
    fun sizeCollisions(rows: List<Pair<Long, Long>>): List<Long> {
        val bySize = HashMap<Long, MutableList<Long>>()
        for ((id, size) in rows) bySize.getOrPut(size) { mutableListOf() }.add(id)
        return bySize.values.filter { it.size > 1 }.flatten()
    }

    /** Точные дубли по хешу содержимого — пары (id, hash); пустые хеши пропускаются. */
    fun groupExact(rows: List<Pair<Long, String>>): List<List<Long>> {
        val byHash = HashMap<String, MutableList<Long>>()
        for ((id, hash) in rows) {
            if (hash.isNotEmpty()) byHash.getOrPut(hash) { mutableListOf() }.add(id)
        }
        // Ids are sorted within each group. The order of the groups follows HashMap iteration.
        return byHash.values.filter { it.size > 1 }.map { it.sorted() }
    }

    /**
     * Схожие файлы: пары (id, hash), найденная пара — не более [maxDistance] различающихся
     * битов. Каждый хеш попадает в 8 бакетов (по одному на байт), сравниваются только хеши
     * внутри одного бакета. Бакеты больше [MAX_BUCKET] пропускаются — иначе число
     * сравнений растёт как n².
     */
    fun groupSimilar(rows: List<Pair<Long, Long>>, maxDistance: Int = SIMILAR_DISTANCE): List<List<Long>> {
        if (rows.size < 2) return emptyList()
        // бакеты по байтам (каждый хеш — в 8 бакетах, по одному на байт)
        val buckets = HashMap<Int, MutableList<Int>>()
        rows.forEachIndexed { idx, (_, h) ->
            for (k in 0 until CHUNKS) {
                // The key packs the byte position and its value, so equal bytes at different
                // positions land in different buckets. For example, byte 0x12 at position 3 gives
                // 3*256+18 = 786.
                val key = k * 256 + ((h ushr (k * 8)) and 0xFFL).toInt()
                buckets.getOrPut(key) { mutableListOf() }.add(idx)
            }
        }
        val dsu = Dsu()
        var any = false
        for (bucket in buckets.values) {
            // Pairs that meet only in skipped buckets are never compared, so they go unreported.
            if (bucket.size > MAX_BUCKET) continue // слишком большой бакет — не разбираем
            val n = bucket.size
            for (a in 0 until n) {
                val ha = rows[bucket[a]].second
                for (b in a + 1 until n) {
                    val hb = rows[bucket[b]].second
                    if (Hashes.hamming(ha, hb) <= maxDistance) {
                        dsu.union(bucket[a], bucket[b]); any = true
                    }
                }
            }
        }
        if (!any) return emptyList()
        val groups = HashMap<Int, MutableList<Long>>()
        rows.forEachIndexed { idx, (id, _) ->
            if (idx in dsu.parent) groups.getOrPut(dsu.find(idx)) { mutableListOf() }.add(id)
        }
        return groups.values.filter { it.size > 1 }.map { it.sorted() }
    }

    /**
     * Какой файл из группы оставить: избранное → большее разрешение → больший размер →
     * меньшая глубина пути → более ранний mtime → путь. Для пустого списка — 0.
     */
    fun suggestKeep(rows: List<FileRow>): Long =
        rows.minWithOrNull(
            compareBy<FileRow> { !it.favorite }
                .thenBy { -(it.width.toLong() * it.height) }
                .thenBy { -it.size }
                .thenBy { it.path.count { c -> c == '/' } }
                .thenBy { it.mtime }
                .thenBy { it.path }
        )?.id ?: 0

    /**
     * With 8 one-byte chunks, two hashes differing in at most 7 bits share at least one identical
     * byte, so they meet in some bucket. Distances of 8 or more can be missed.
     */
    private const val CHUNKS = 8
    private const val MAX_BUCKET = 4000

    /** Максимальное расстояние Хэмминга для «похожих». */
    const val SIMILAR_DISTANCE = 7

    /** Система непересекающихся множеств со сжатием путей. */
    private class Dsu {
        val parent = HashMap<Int, Int>()
        fun find(x: Int): Int {
            parent.putIfAbsent(x, x)
            var r = x; while (parent[r] != r) r = parent[r]!!
            // Second pass re-points every node on the path straight to the root.
            var c = x; while (parent[c] != r) { val nxt = parent[c]!!; parent[c] = r; c = nxt }
            return r
        }
        /**
         * The root of b is attached under the root of a.
         */
        fun union(a: Int, b: Int) { val ra = find(a); val rb = find(b); if (ra != rb) parent[rb] = ra }
    }
}
