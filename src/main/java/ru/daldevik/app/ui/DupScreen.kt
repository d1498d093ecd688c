/*
 * Shows the duplicate-search results held in AppState and lets the user choose which copies to
 * delete. Exact groups and similar-frame groups are merged into one labelled list. Every file
 * except the one Dedup.suggestKeep picks in each group starts out selected. The body switches
 * between four views: progress, never run, nothing found, and the group list. The bottom bar
 * appears only while the selection is non-empty, and it hands the selected rows to state.delete
 * with a callback that reruns state.findDuplicates. The selection is a set of file ids keyed on
 * the result, so each new result throws away any manual toggles.
 */
package ru.daldevik.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.daldevik.app.core.Dates
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.index.Dedup

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DupScreen(state: AppState, onBack: () -> Unit) {
    // When progress is non-null it takes priority over result in the when below, so an older
    // result stays hidden while a search is running.
    val result = state.dupResult
    val progress = state.dupProgress

    // Exact groups come first, then similar ones, each paired with its section label. orEmpty
    // turns a null result or list into nothing. For example, 2 exact and 3 similar groups give 5
    // entries, and indices 0–1 are exact.
    val groups = remember(result) {
        (result?.exact.orEmpty().map { "Точные копии" to it } +
            result?.similar.orEmpty().map { "Похожие кадры" to it })
    }

    // По умолчанию все, кроме рекомендуемого оригинала, помечены на удаление.
    val checked = remember(result) {
        // Example: a group with ids 7, 8 and 9 where suggestKeep returns 8 adds 7 and 9 to the
        // set. Because the key is result, a fresh search resets the selection to these defaults.
        mutableStateOf(
            groups.flatMap { (_, g) ->
                val keep = Dedup.suggestKeep(g)
                g.filter { it.id != keep }.map { it.id }
            }.toSet()
        )
    }
    // Recomputed whenever the selection or the groups change. It keeps group order, which sets the
    // order of the rows passed to state.delete.
    val toDelete = remember(checked.value, groups) {
        // Rows are taken from groups rather than looked up by id, so the full FileRow objects,
        // with their sizes, are available for the delete call and the freed-space total.
        groups.flatMap { it.second }.filter { it.id in checked.value }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (result == null) {
                        Text("Дубликаты")
                    } else {
                        val n = groups.size
                        // This total ignores the current selection and always assumes the
                        // suggested keeper is spared. For example, three 5 MB copies count as 10
                        // MB.
                        val freeable = groups.sumOf { (_, g) ->
                            val keep = Dedup.suggestKeep(g)
                            g.filter { it.id != keep }.sumOf { it.size }
                        }
                        // Dates.plural picks one of the three noun forms to match n.
                        Text("$n ${Dates.plural(n, "группа", "группы", "групп")} · можно освободить ${Dates.humanSize(freeable)}")
                    }
                },
                navigationIcon = { BackNavigationIcon(onBack) },
            )
        },
        bottomBar = {
            if (toDelete.isNotEmpty()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The selection is emptied right after the rows are handed to state.delete, so
                    // the bar hides and the same rows cannot be sent twice.
                    Button(onClick = { state.delete(toDelete) { state.findDuplicates() }; checked.value = emptySet() }) {
                        // Unlike the title total, this sums only what is checked right now, so
                        // unchecking a 5 MB file lowers the button label by 5 MB.
                        val freed = toDelete.sumOf { it.size }
                        Text("Удалить ${toDelete.size} · ${Dates.humanSize(freed)}")
                    }
                    // Clearing the set empties toDelete, so the whole bottom bar disappears until
                    // something is checked again.
                    TextButton(onClick = { checked.value = emptySet() }) { Text("Снять всё") }
                }
            }
        },
    ) { p ->
        when {
            // This branch is checked first, so a running search shows its progress text even when
            // a previous result exists.
            progress != null -> {
                Column(
                    Modifier.fillMaxSize().padding(p),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Text(progress.text, Modifier.padding(top = 16.dp))
                    // Cancelling is handed to state.cancelDuplicates. The view changes only once
                    // state.dupProgress becomes null.
                    TextButton(onClick = { state.cancelDuplicates() }) { Text("Отмена") }
                }
            }
            // No result yet means the search has never completed for this state, so a manual start
            // button is offered.
            result == null -> {
                Column(
                    Modifier.fillMaxSize().padding(p).padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Поиск дубликатов не запускали", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Сначала сверяются размеры, потом содержимое, и только у совпавших считается контрольная сумма. На большом архиве это занимает минуты.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    OutlinedButton(onClick = { state.findDuplicates() }, modifier = Modifier.padding(top = 16.dp)) {
                        Text("Запустить поиск")
                    }
                }
            }
            // A result exists but both of its lists are empty.
            groups.isEmpty() -> {
                EmptyState(
                    "Дубликатов нет",
                    "Ни одинаковых файлов, ни похожих кадров не нашлось.",
                    modifier = Modifier.fillMaxSize().padding(p),
                )
            }
            else -> {
                LazyColumn(Modifier.fillMaxSize().padding(p)) {
                    // Each group adds three lazy items: a header, a horizontally scrolling strip
                    // of thumbnails, and a divider. Numbering runs across both sections, so after
                    // 2 exact groups the first similar group reads "3 из 5".
                    groups.forEachIndexed { idx, (label, group) ->
                        item {
                            Text(
                                "$label — ${idx + 1} из ${groups.size}",
                                style = MaterialTheme.typography.titleSmall,
                                modifier = Modifier.padding(12.dp),
                            )
                        }
                        item {
                            // The "оставить" label goes to the same file that was left unchecked
                            // by default. The user can still check it by hand.
                            val keep = Dedup.suggestKeep(group)
                            // Each strip remembers its own scroll state inside its lazy item, so
                            // groups scroll independently.
                            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
                                group.forEach { row ->
                                    DupItem(
                                        row = row,
                                        rootPath = state.root?.path.orEmpty(),
                                        keep = row.id == keep,
                                        checked = row.id in checked.value,
                                        onToggle = {
                                            checked.value =
                                                if (row.id in checked.value) checked.value - row.id
                                                else checked.value + row.id
                                        },
                                    )
                                }
                            }
                        }
                        item { HorizontalDivider(Modifier.padding(top = 12.dp)) }
                    }
                }
            }
        }
    }
}

@Composable
private fun DupItem(
    row: FileRow,
    rootPath: String,
    keep: Boolean,
    checked: Boolean,
    onToggle: () -> Unit,
) {
    // The column, the thumbnail and the checkbox all call the same onToggle, so a tap anywhere on
    // the tile flips the selection once. The fixed 140 dp width keeps tiles even in the scrolling
    // strip.
    Column(Modifier.width(140.dp).clickable(onClick = onToggle), verticalArrangement = Arrangement.Top) {
        Box {
            GridCell(row, rootPath, selected = checked, onClick = onToggle)
            // The checkbox sits over the top-left corner of the thumbnail. Its new value is
            // ignored because onToggle derives the next state from the set itself.
            Checkbox(
                checked = checked,
                onCheckedChange = { onToggle() },
                modifier = Modifier.align(Alignment.TopStart).size(32.dp),
            )
        }
        // The suggested keeper shows "оставить" in the primary colour in place of its name. Other
        // names are cut to one line with an ellipsis.
        Text(
            if (keep) "оставить" else row.name,
            style = MaterialTheme.typography.labelSmall,
            color = if (keep) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Size and pixel dimensions help tell apart near-identical similar frames.
        Text(
            "${Dates.humanSize(row.size)} · ${row.width}×${row.height}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
