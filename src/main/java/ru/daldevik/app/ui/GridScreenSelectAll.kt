/*
 * Closes the menu and selects the id of every row currently held in rows, collected into a set.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.daldevik.app.data.FileRow

internal fun GridScreenSelectAll(
    menu: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
    rows: State<List<FileRow>>,
) {
    menu.value = false
    selected.value = rows.value.map { it.id }.toSet()
}
