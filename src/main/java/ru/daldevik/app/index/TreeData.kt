package ru.daldevik.app.index

import kotlin.Triple
import ru.daldevik.app.data.Album

/** Сырые данные дерева из собранного индекса. */
data class TreeData(
    /** Счётное дерево годов: (section kind, year, month) -> count. */
    val counts: Map<Triple<Int, Int, Int>, Int> = emptyMap(),
    val albums: List<Album> = emptyList(),
    val favTotal: Int = 0,
    /** Кластеры «Событий». */
    val events: List<Event> = emptyList(),
    /** Навигация по месту. */
    val places: List<Place> = emptyList(),
    /** Фото по устройству: (camera make, camera model, count). */
    val cameras: List<Triple<String, String, Int>> = emptyList(),
    /** Разбор камерных фото: (cameraKind, год, месяц). */
    val cameraCounts: Map<Triple<Int, Int, Int>, Int> = emptyMap(),
    /** Число скриншотов. */
    val screenshots: Int = 0,
    /** Разбор мусора: количество по виду. */
    val junkCounts: Map<Int, Int> = emptyMap(),
    /** Число файлов-дублей; -1 означает, что поиск ещё не запускался. */
    val duplicates: Int = -1,
) {
    /**
     * Sums one section kind over every year and month, for example {(1,2023,5)=3, (1,2024,1)=2,
     * (2,2023,5)=7} gives 5 for kind 1. An absent kind gives 0.
     */
    fun kindTotal(kind: Int): Int = counts.filterKeys { it.first == kind }.values.sum()

    /**
     * Recomputed on every read. An empty map gives 0.
     */
    val cameraTotal: Int get() = cameraCounts.values.sum()

    /**
     * Same rule as kindTotal, applied to cameraCounts.
     */
    fun cameraKindTotal(kind: Int): Int = cameraCounts.filterKeys { it.first == kind }.values.sum()
}
