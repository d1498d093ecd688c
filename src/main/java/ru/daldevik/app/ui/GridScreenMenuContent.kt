/*
 * Builds the overflow dropdown items for the current grid selection, showing each item only when
 * the chosen rows meet its condition. Each click hands the shared MutableState holders and the
 * chosen list to a GridScreen handler, which changes the selection, the sheet flags or the
 * AppState.
 */
package ru.daldevik.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.daldevik.app.core.Kinds
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.files.Rotator

@Composable
internal fun ColumnScope.GridScreenMenuContent(
    chosen: List<FileRow>,
    selected: MutableState<Set<Long>>,
    rows: State<List<FileRow>>,
    menu: MutableState<Boolean>,
    properties: MutableState<FileRow?>,
    context: Context,
    state: AppState,
    compressSheet: MutableState<Boolean>,
    webShare: MutableState<List<FileRow>?>,
) {
    // Properties is offered only for a single chosen row, because the properties holder keeps
    // exactly one FileRow.
    if (chosen.size == 1) {
        DropdownMenuItem(
            text = {
                GridScreenPropertiesLabel()
            },
            onClick = { GridScreenPropertiesAction(chosen, menu, properties) },
        )
    }
    DropdownMenuItem(
        text = {
            GridScreenOpenLabel()
        },
        onClick = { GridScreenOpenAction(chosen, menu, context) },
    )
    // мусорная корзина — пометить/снять «мусор» для
    // выбранного.
    if (chosen.any { !it.junk }) {
        // Mark appears when at least one chosen row is not junk, so a mixed selection gets marked.
        // Unmark appears only when every chosen row is junk, or when nothing is chosen, because
        // any is false on an empty list.
        DropdownMenuItem(
            text = {
                GridScreenJunkLabel(chosen)
            },
            onClick = { GridScreenJunkAction(state, chosen, menu, selected) },
        )
    } else {
        DropdownMenuItem(
            text = {
                GridScreenNotJunkLabel(chosen)
            },
            onClick = { GridScreenNotJunkAction(state, chosen, menu, selected) },
        )
    }
    // The lambda is remembered and keyed on the state holders, not their values, so recompositions
    // reuse it. It still reads rows.value when clicked.
    val selectAll =
        remember(selected, rows) {
            {
                GridScreenSelectAll(menu, selected, rows)
            }
        }
    DropdownMenuItem(
        text = {
            GridScreenSelectAllLabel()
        },
        onClick = selectAll,
    )
    // компрессия — если среди выбранных есть видео (kind 0); остальное она пропускает.
    if (chosen.any { it.kind == Kinds.VIDEO }) {
        // Compress uses any, so one video in a mixed selection is enough to show it.
        DropdownMenuItem(
            text = {
                GridScreenCompressLabel()
            },
            onClick = { GridScreenCompressAction(state, chosen, menu, compressSheet) },
        )
    }
    // поворот — если Rotator допускает его для выбранного.
    if (Rotator.canRotate(chosen)) {
        // Whether rotation is offered is decided entirely by Rotator.canRotate over the whole
        // chosen list.
        DropdownMenuItem(
            text = {
                GridScreenRotateLabel(chosen)
            },
            onClick = { GridScreenRotateAction(state, chosen, menu) },
        )
    }
    // отправка веб-ссылкой — только для kind 0 и 1.
    if (chosen.isNotEmpty() && chosen.all {
            it.kind == Kinds.VIDEO || it.kind == Kinds.PHOTO
        }
    ) {
        // The isNotEmpty check is needed because all is true on an empty list. Every chosen row
        // must be VIDEO or PHOTO for this item to appear.
        DropdownMenuItem(
            text = {
                GridScreenWebShareLabel()
            },
            onClick = { GridScreenWebShareAction(chosen, menu, webShare) },
        )
    }
    if (chosen.any { it.favorite }) {
        // Unfavorite appears if any chosen row is a favorite. This menu has no matching item to
        // add favorites.
        DropdownMenuItem(
            text = {
                GridScreenUnfavoriteLabel()
            },
            onClick = { GridScreenUnfavoriteAction(state, chosen, menu, selected) },
        )
    }
}
