/*
 * Builds the items of a lazy grid from a list of file rows, one GridCell per row keyed by its id.
 * A tap toggles the row's id in the shared selected set when selecting, and otherwise passes the
 * row to onOpen. A long press always toggles. Each toggle assigns a new set to the MutableState.
 */
package ru.daldevik.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import ru.daldevik.app.data.FileRow

/**
 * Content of the LazyVerticalGrid: one [GridCell] per row, keyed by row,
 * with tap and selection callbacks.
 */
internal class GridContent(
    private val rows: State<List<FileRow>>,
    private val state: AppState,
    private val selecting: Boolean,
    private val selected: MutableState<Set<Long>>,
    private val onOpen: (FileRow) -> Unit,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        // Reads the list once so the key and item lambdas index the same snapshot; row ids must be
        // unique because the grid needs distinct keys.
        val rs = rows.value
        scope.items(
            count = rs.size,
            key = { index -> rs[index].id },
            contentType = { null },
            itemContent = { index ->
                val r = rs[index]
                val root = state.root
                GridCell(
                    row = r,
                    rootPath = root?.path ?: "",
                    selected = r.id in selected.value,
                    selecting = selecting,
                    // In selection mode a tap toggles the row, otherwise it opens it.
                    onClick = remember<() -> Unit>(selecting, selected, r, onOpen) {
                        {
                            // selecting is a remember key, so a change of mode rebuilds this
                            // lambda.
                            if (selecting) {
                                // Toggle example: with {3, 7}, row 7 gives {3} and row 5 gives {3,
                                // 5, 7}.
                                selected.value =
                                    if (r.id in selected.value) selected.value - r.id else selected.value + r.id
                            } else {
                                onOpen(r)
                            }
                        }
                    },
                    onLongClick = remember<() -> Unit>(selected, r) {
                        {
                            // Toggles whatever the mode is; it does not change selecting itself.
                            selected.value =
                                if (r.id in selected.value) selected.value - r.id else selected.value + r.id
                        }
                    },
                )
            },
        )
    }
}
