/*
 * Percent callback that writes a compression status line into the shared state; the index is
 * zero-based, so index 0 of three files shows as 1 of 3.
 */
package ru.daldevik.app.ui

import ru.daldevik.app.video.Compress

internal class CompressProgress(
    private val state: AppState,
    private val index: Int,
    private val infos: List<Compress.Info>,
    private val info: Compress.Info,
) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        state.compressBusy = "Сжимаем ${index + 1} из ${infos.size}: ${info.name} — $percent%"
    }
}
