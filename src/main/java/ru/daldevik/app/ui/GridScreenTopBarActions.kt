/*
 * Renders the selection top bar: share, album, delete and overflow icon buttons, followed by the
 * dropdown they control. Share passes the chosen rows to the caller's onShare callback. The other
 * buttons pass their MutableState flag to a GridScreen handler, so the sheets and dialogs that
 * read those flags live with the caller. The dropdown is shown while menu.value is true and is
 * dismissed through GridScreenCloseMenu.
 */
package ru.daldevik.app.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.daldevik.app.data.FileRow

@Composable
internal fun RowScope.GridScreenTopBarActions(
    onShare: (List<FileRow>) -> Unit,
    chosen: List<FileRow>,
    albumSheet: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    menu: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
    rows: State<List<FileRow>>,
    properties: MutableState<FileRow?>,
    context: Context,
    state: AppState,
    compressSheet: MutableState<Boolean>,
    webShare: MutableState<List<FileRow>?>,
) {
    IconButton(
        onClick = { GridScreenTopBarShare(onShare, chosen) },
        content = {
            GridScreenShareIcon()
        },
    )
    IconButton(
        onClick = { GridScreenOpenAlbumSheet(albumSheet) },
        content = {
            GridScreenAlbumIcon()
        },
    )
    IconButton(
        onClick = { GridScreenConfirmDelete(confirmDelete) },
        content = {
            GridScreenDeleteIcon()
        },
    )
    IconButton(
        onClick = { GridScreenOpenMenu(menu) },
        content = {
            GridScreenMenuIcon()
        },
    )
    DropdownMenu(
        expanded = menu.value,
        onDismissRequest = { GridScreenCloseMenu(menu) },
    ) {
        // The dropdown receives the same chosen list as the buttons, plus every holder its items
        // may change: selection, properties, compress sheet and web share.
        GridScreenMenuContent(
            chosen,
            selected,
            rows,
            menu,
            properties,
            context,
            state,
            compressSheet,
            webShare,
        )
    }
}
