package ru.daldevik.app.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Простейший стек навигации на Compose state; back работает через BackHandler.
 */
class NavStack(initial: Screen) {
    /**
     * Starts with one entry, and pop never removes the last one, which current and replace rely
     * on.
     */
    val entries: SnapshotStateList<Screen> = mutableStateListOf(initial)

    val current: Screen get() = entries.last()

    fun push(screen: Screen) {
        entries.add(screen)
    }

    /** Возвращает true, если ушли назад; false если на корне. */
    fun pop(): Boolean {
        if (entries.size <= 1) return false
        entries.removeAt(entries.lastIndex)
        return true
    }

    /** Заменяет текущий экран. */
    fun replace(screen: Screen) {
        entries[entries.lastIndex] = screen
    }
}
