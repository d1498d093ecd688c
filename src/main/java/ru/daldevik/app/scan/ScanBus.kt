package ru.daldevik.app.scan

import kotlinx.coroutines.flow.MutableStateFlow

/** Передняя часть ↔ работа сканирования (через StateFlow, без биндов). */
object ScanBus {
    val state = MutableStateFlow(ScanProgress())

    /** Счётчик изменений дерева: увеличивается при каждом markTreeDirty(). */
    val treeDirty = MutableStateFlow(0L)
    /**
     * Each call yields a new value, since StateFlow skips emitting a value equal to the current
     * one.
     */
    fun markTreeDirty() { treeDirty.value++ }

    fun publish(p: ScanProgress) { state.value = p }

    /** Длительность последнего обхода, в секундах. */
    @Volatile var lastWalkSeconds: Double = 0.0
}
