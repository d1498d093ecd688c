/*
 * Holds an immutable snapshot of scan progress: a phase string plus counters. The running flag,
 * the status text and a completion fraction are all derived from these values for display.
 */
package ru.daldevik.app.scan

/** Прогресс скана для передней части (нотификация/плашка). */
data class ScanProgress(
    val phase: String = IDLE,   // idle | walk | meta | done
    val found: Int = 0,       // найдено файлов (фаза walk)
    val metaDone: Int = 0,
    val metaTotal: Int = 0,
) {
    val running get() = phase == WALK || phase == META

    val text: String get() = when (phase) {
        WALK -> "Поиск файлов… найдено $found"
        META -> "Чтение дат съёмки… $metaDone из $metaTotal"
        else -> ""
    }

    /**
     * This is null outside META or when metaTotal is zero, which avoids dividing by zero; for
     * example, 30 of 120 gives 0.25.
     */
    val fraction: Float? get() =
        if (phase == META && metaTotal > 0) metaDone.toFloat() / metaTotal else null

    companion object {
        const val IDLE = "idle"
        const val WALK = "walk"
        const val META = "meta"
        const val DONE = "done"
    }
}
