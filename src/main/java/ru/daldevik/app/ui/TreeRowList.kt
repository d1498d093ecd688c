/*
 * Fills a lazy list with one TreeRowItem per row, reads expansion from the shared AppState, and
 * routes toggles to AppState and opens to onOpenNode.
 */
package ru.daldevik.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import ru.daldevik.app.index.NodeKey
import ru.daldevik.app.index.TreeRow

internal class TreeRowList(
    val rows: List<TreeRow>,
    val state: AppState,
    val onOpenNode: (NodeKey) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Encoded node keys keep each item's identity as rows are added or removed, and rows must
        // not repeat a key.
        scope.items(rows, key = { it.key.encode() }) { row ->
            TreeRowItem(
                row = row,
                expanded = state.expanded.contains(row.key),
                onToggle = { state.toggleNode(row.key) },
                onOpen = { onOpenNode(row.key) },
            )
        }
    }
}
