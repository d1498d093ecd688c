/*
 * Closes the overflow menu, flags every chosen row as junk through AppState.setJunk, then empties
 * the selection.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState
import ru.daldevik.app.data.FileRow

internal fun GridScreenJunkAction(
    state: AppState,
    chosen: List<FileRow>,
    menu: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
) {
    menu.value = false
    state.setJunk(chosen, true)
    selected.value = emptySet()
}
