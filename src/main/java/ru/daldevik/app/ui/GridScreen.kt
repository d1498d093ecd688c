/*
 * Shows the files of one section as an adaptive grid, with a top bar that becomes a selection bar
 * as soon as any file is selected. Rows are loaded by state.rowsFor(node) and reloaded whenever
 * node or state.dataTick changes. Selection is a set of file ids, matched against the current rows
 * to get selectedRows. Dialog flags and selection live in MutableState holders, which
 * GridScreenTopBarActions and GridContent receive so they can write them. The dialogs are drawn
 * after the Scaffold from those flags, and closing most of them also clears the selection.
 */
package ru.daldevik.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.daldevik.app.R
import ru.daldevik.app.core.Dates
import ru.daldevik.app.core.Kinds
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.index.NodeKey
import ru.daldevik.app.index.nodeTitle

/**
 * Pairs of a prefs.sortMode key and its menu label, listed in menu order; the menu marks an entry
 * when its key equals the stored mode, so keys must match exactly what prefs stores.
 */
val SORT_TITLES = listOf(
    "date_desc" to "Сначала новые",
    "date_asc" to "Сначала старые",
    "size_desc" to "Крупные первыми",
    "size_asc" to "Мелкие первыми",
    "name_asc" to "По имени",
)

/** Сетка файлов раздела. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GridScreen(state: AppState, node: NodeKey, onBack: () -> Unit,
               onOpen: (FileRow) -> Unit, onShare: (List<FileRow>) -> Unit) {
    // Режим сортировки перечитывается из настроек при каждом изменении dataTick
    val dataTick = state.dataTick
    // Writing prefs.sortMode alone does not update this value; the menu also calls
    // state.bumpData() so the menu marks the new choice.
    val sort = remember(dataTick) { state.prefs.sortMode }
    // Read from prefs once and then kept locally, so the thumbnail size dialog can resize the grid
    // at once while it also saves the value.
    var thumbSize by remember { mutableStateOf(state.prefs.thumbSize) }
    // Reloads when node or dataTick changes; until rowsFor returns, rows is the empty initial
    // list, so the empty state shows briefly. The loaded list is also stored in state.openRows.
    val rowsState = produceState(initialValue = emptyList<FileRow>(), node, dataTick) {
        value = state.rowsFor(node)
        state.openRows = value
    }
    val rows by rowsState
    // The title is recomputed only when the node or the tree data changes.
    val title = remember(node, state.treeData) { nodeTitle(node, state.treeData) }
    // Keyed on node, so moving to another section starts with no selection. Ids rather than rows
    // are held so the selection survives reloads.
    val selectedState = remember(node) { mutableStateOf(setOf<Long>()) }
    var selected by selectedState
    // Ids that are no longer in rows simply drop out: with selected {5, 9} and file 9 gone after a
    // reload, one row is counted, yet selecting stays true.
    val selectedRows = remember(selected, rows) { rows.filter { it.id in selected } }
    val selecting = selected.isNotEmpty()
    // The holders are kept as state objects, not only as delegates, because they are handed to
    // GridScreenTopBarActions, which sets them.
    val menuOpenState = remember { mutableStateOf(false) }
    var menuOpen by menuOpenState
    var sizeSheet by remember { mutableStateOf(false) }
    val albumSheetState = remember { mutableStateOf(false) }
    var albumSheet by albumSheetState
    val compressSheetState = remember { mutableStateOf(false) }
    var compressSheet by compressSheetState
    val confirmDeleteState = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    val propsForState = remember { mutableStateOf<FileRow?>(null) }
    var propsFor by propsForState
    val webShareForState = remember { mutableStateOf<List<FileRow>?>(null) }
    var webShareFor by webShareForState
    val context = LocalContext.current

    Scaffold(
        topBar = {
            if (selecting) TopAppBar(
                title = {
                    val photos = selectedRows.count { it.kind == Kinds.PHOTO }
                    Column {
                        // The selection count and summary come from selectedRows, so they reflect
                        // only files still present in the grid.
                        Text("Выбрано: ${selectedRows.size}", style = MaterialTheme.typography.titleMedium)
                        Text(
                            listOfNotNull(
                                if (photos > 0) "${selectedRows.size - photos} файл. · $photos фото" else null,
                                selectedRows.sumOf { it.size }.let { s -> if (s > 0) Dates.humanSize(s) else null },
                            ).joinToString(" · "),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = { selected = emptySet() }) {
                        // Emptying the selection makes selecting false, which brings back the
                        // normal top bar.
                        Icon(painterResource(id = R.drawable.ic_close), null)
                    }
                },
                actions = {
                    GridScreenTopBarActions(onShare, selectedRows, albumSheetState, confirmDeleteState,
                        menuOpenState, selectedState, rowsState, propsForState, context, state,
                        compressSheetState, webShareForState)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                )
            ) else TopAppBar(
                title = {
                    Column {
                        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The section summary always starts with the file count, then the same
                        // photo split and size rules as the selection bar.
                        val photos = rows.count { it.kind == Kinds.PHOTO }
                        val summary = listOfNotNull(
                            Dates.filesCount(rows.size),
                            if (photos > 0) "${rows.size - photos} файл. · $photos фото" else null,
                            rows.sumOf { it.size }.let { s -> if (s > 0) Dates.humanSize(s) else null },
                        ).joinToString(" · ")
                        Text(summary, style = MaterialTheme.typography.labelSmall)
                    }
                },
                navigationIcon = { IconButton(onClick = onBack) {
                    Icon(painterResource(id = R.drawable.ic_back), null)
                } },
                actions = {
                    Box {
                        IconButton(onClick = { menuOpen = true }) {
                            Icon(painterResource(id = R.drawable.ic_sort), "Сортировка и прочее")
                        }
                        // Sort entries and the thumbnail size item share one menu, and each item
                        // closes it on click.
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            Text("Сортировка", Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.primary)
                            // Unselected labels get spaces so they line up with the "✓ " prefix.
                            // bumpData changes dataTick, which re-reads sort above and reloads
                            // rows in the chosen order.
                            SORT_TITLES.forEach { (mode, label) ->
                                DropdownMenuItem(
                                    text = { Text(
                                        if (sort == mode) "✓ $label" else "    $label"
                                    ) },
                                    onClick = {
                                        state.prefs.sortMode = mode
                                        state.bumpData(); menuOpen = false
                                    }
                                )
                            }
                            HorizontalDivider()
                            // The menu is closed before the dialog opens, so the two are never
                            // shown together.
                            DropdownMenuItem(
                                text = { Text("Размер миниатюр") },
                                onClick = { menuOpen = false; sizeSheet = true }
                            )
                        }
                    }
                }
            )
        }
    ) { pad ->
        if (rows.isEmpty()) EmptyState("Здесь пусто", "В этом разделе файлов нет.", Modifier.fillMaxSize().padding(pad))
        else LazyVerticalGrid(
            columns = GridCells.Adaptive(thumbSize.dp),
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(2.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // GridContent returns a function over the grid scope, which is applied to this grid.
            // Adaptive columns fit as many cells of at least thumbSize dp as the width allows: for
            // example, 360 dp at 120 gives 3 columns.
            GridContent(rowsState, state, selecting, selectedState, onOpen)(this)
        }
    }

    // onChange updates the local value for an immediate relayout and writes the same value to
    // prefs for later visits.
    if (sizeSheet) ThumbSizeDialog(thumbSize,
        onDismiss = { sizeSheet = false },
        onChange = { thumbSize = it; state.prefs.thumbSize = it })
    // Finishing the album dialog also ends selection mode.
    if (albumSheet) AlbumDialog(state, selectedRows) { albumSheet = false; selected = emptySet() }
    // Shown for the single row put into propsFor and closed by clearing it.
    propsFor?.let { row -> PropertiesDialog(row) { propsFor = null } }
    if (compressSheet) CompressDialog(state, selectedRows) { compressSheet = false; selected = emptySet() }
    // Here rows is the list stored in webShareFor, not the grid's rows; closing the sheet clears
    // both that list and the selection.
    webShareFor?.let { rows ->
        WebShareSheet(rows, state.prefs) { webShareFor = null; selected = emptySet() }
    }
    // The dialog stays up while state.rotateFailed has entries; dismissing it empties the list.
    if (state.rotateFailed.isNotEmpty()) {
        RotateFailedDialog(state.rotateFailed) { state.rotateFailed = emptyList() }
    }
    // toBin is inverted into permanently. The shown DeleteDialog only calls onConfirm(true), so
    // deletion from it goes to the bin. The selection is cleared right after the delete call.
    if (confirmDelete) {
        DeleteDialog(
            selectedRows,
            onDismiss = { confirmDelete = false },
            onConfirm = { toBin ->
                confirmDelete = false
                state.delete(selectedRows, permanently = !toBin)
                selected = emptySet()
            }
        )
    }
}

// --- диалоги сетки ---

@Composable
private fun DeleteDialog(rows: List<FileRow>, onDismiss: () -> Unit, onConfirm: (Boolean) -> Unit) {
    // The total size is shown as the space to be freed.
    val bytes = rows.sumOf { it.size }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Удалить ${Dates.filesCount(rows.size)}?") },
        text = {
            Column {
                Text(
                    "Файлы отправятся в корзину и восстановимы 30 дней. " +
                        "Освободится ${Dates.humanSize(bytes)}.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // At most 10 names are listed, then a remainder line: 13 files give 10 bullets and
                // "… и ещё 3".
                Text(
                    rows.take(10).joinToString("\n") { "• ${it.name}" } +
                        if (rows.size > 10) "\n… и ещё ${rows.size - 10}" else "",
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(true) }) { Text("В корзину") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/**
 * Lists up to 10 failed items, each text built by RotateFailedLabel, then the rest as a file
 * count: 12 failures give 10 lines plus filesCount(2).
 */
@Composable
private fun RotateFailedDialog(failed: List<Pair<String, String>>, onDismiss: () -> Unit) {
    val shown = failed.take(10).joinToString("\n") { "• " + RotateFailedLabel(it) }
    val more = if (failed.size > 10) "\n…и ещё ${Dates.filesCount(failed.size - 10)}" else ""
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Не удалось повернуть") },
        text = {
            Text(shown + more, style = MaterialTheme.typography.bodySmall)
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Понятно") } },
    )
}

/**
 * The slider is controlled by value, which the caller updates through onChange. With range 96..320
 * and steps = 6 there are 8 stops, 32 dp apart: 96, 128, … 320. ThumbSizeListener wraps onChange
 * as the slider's Float callback.
 */
@Composable
private fun ThumbSizeDialog(value: Int, onDismiss: () -> Unit, onChange: (Int) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Размер миниатюр") },
        text = {
            Column {
                Text("$value dp", style = MaterialTheme.typography.bodyMedium)
                Slider(
                    value = value.toFloat(),
                    onValueChange = ThumbSizeListener(onChange),
                    valueRange = 96f..320f,
                    steps = 6,
                )
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Готово") } },
    )
}
