/*
 * Lets the user choose a folder, compute a plan for moving its files into folders (optionally
 * renaming them), review that plan, apply it, or undo the previous batch. All work runs through
 * AppState. The screen reads `organizePlan`, `organizeBusy` and `lastBatch` from it and calls
 * `planOrganize`, `applyOrganize` and `undoOrganize`. The chosen folder, the rename switch and the
 * dialog flag are local state, and the first two are also saved to `state.prefs`. Every change of
 * folder or rename setting calls `clearOrganizePlan`, so applying always uses a plan computed for
 * the current folder and setting.
 */
package ru.daldevik.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.io.File

import ru.daldevik.app.core.Dates
import ru.daldevik.app.files.Access
import ru.daldevik.app.files.Mode

/**
 * «Разложить»: раскладывает файлы выбранного каталога по папкам — расчёт плана, применение
 * и отмена прошлой раскладки. Работает только при полном доступе к файлам.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrganizeScreen(state: AppState, onBack: () -> Unit) {
    // По умолчанию — сохранённый каталог, иначе корень текущего сканирования.
    var target by remember { mutableStateOf(state.prefs.organizeTarget.ifBlank { state.root?.path ?: "" }) }
    // `remember` has no keys, so `target` and `rename` are read from prefs only when the screen
    // first enters composition. Later changes made elsewhere do not reach them.
    var rename by remember { mutableStateOf(state.prefs.organizeRename) }
    var picker by remember { mutableStateOf(false) }

    // Runs once each time the screen enters composition, so the undo button shows the current last
    // batch rather than a cached one.
    LaunchedEffect(Unit) { state.refreshLastBatch() }

    // Both values are read again on every recomposition. The branches below check them in a fixed
    // order: `busy` first, then no plan, then an empty plan, then a plan with moves.
    val plan = state.organizePlan
    val busy = state.organizeBusy

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Разложить по дате") },
                navigationIcon = {
                    IconButton(onClick = { state.clearOrganizePlan(); onBack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Без полного доступа к файлам раскладка не работает: вместо кнопок объясняем причину.
            if (state.mode != Mode.ALL_FILES) {
                Text(
                    if (Access.canAskAllFiles) "Нужен доступ ко всем файлам" else "Раскладка в этой сборке недоступна",
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    "Через медиатеку перемещение чужих снимков на части прошивок молча не срабатывает, " +
                        "а это самая опасная операция приложения. Поэтому раскладка работает только с полным " +
                        "доступом" +
                        if (Access.canAskAllFiles) "." else ", а версия из магазина его не просит.",
                    Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Leaves the Column lambda early, so nothing below it is drawn in other modes. The
                // picker dialog can then never open, because its button is never shown.
                return@Column
            }

            Text("Куда раскладываем", style = MaterialTheme.typography.labelLarge)
            Text(
                target,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            OutlinedButton(
                onClick = { picker = true },
                Modifier.padding(top = 4.dp)
            ) { Text("Выбрать другой каталог") }

            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Переименовывать", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "2024-03-15_14-30-00.jpg вместо IMG_1234.jpg",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The planned destinations depend on whether files are renamed. Toggling therefore
                // saves the setting and drops the plan, and the user must recompute before
                // applying.
                Switch(
                    rename,
                    {
                        rename = it
                        state.prefs.organizeRename = it
                        state.clearOrganizePlan()
                    }
                )
            }

            HorizontalDivider(Modifier.padding(vertical = 12.dp))

            if (busy != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.padding(end = 12.dp))
                    Text(busy)
                }
            } else if (plan == null) {
                // The folder is saved before planning, so the next visit starts from the folder
                // that was actually planned.
                Button(onClick = {
                    state.prefs.organizeTarget = target
                    state.planOrganize(target, rename)
                }) { Text("Посчитать раскладку") }

                val lb = state.lastBatch
                if (lb != null) {
                    TextButton(
                        onClick = { state.undoOrganize() },
                        Modifier.padding(top = 8.dp)
                    ) {
                        // The label shows the number of files in the last batch and the day of its
                        // timestamp, both formatted by Dates.
                        Text("Отменить прошлую раскладку (${Dates.filesCount(lb.moved)}, ${Dates.formatDay(lb.ts)})")
                    }
                }
            } else if (plan.isEmpty()) {
                Text("Всё уже разложено: перемещать нечего.", style = MaterialTheme.typography.bodyMedium)
            } else {
                // Counts distinct parent paths of the destinations. For example, destinations
                // `/d/2024/03/a.jpg`, `/d/2024/03/b.jpg` and `/d/2024/04/c.jpg` give 2 folders.
                val folders = plan.map { it.dst.substringBeforeLast('/') }.distinct().size
                Text(
                    "Перемещаем ${Dates.filesCount(plan.size)} в $folders папок",
                    style = MaterialTheme.typography.titleSmall
                )
                // Passes only the current `target`. The plan itself stays in AppState, and it
                // always matches this folder, because any folder change clears it.
                Button(onClick = { state.applyOrganize(target) }, Modifier.padding(vertical = 8.dp)) {
                    Text("Разложить ${plan.size}")
                }
                // В списке показываем только первые 400 перемещений плана.
                val shown = plan.take(400)
                // Only the list is capped. The header and the button above still use the full
                // `plan.size`.
                LazyColumn(Modifier.fillMaxSize()) {
                    items(shown.size) { i ->
                        val m = shown[i]
                        Column(Modifier.padding(vertical = 4.dp)) {
                            // Shows the source relative to the chosen folder, keeping its leading
                            // slash. For target `/x/DCIM` and source `/x/DCIM/IMG_1.jpg`, this
                            // gives `/IMG_1.jpg`. If the source equals the folder exactly, the
                            // result would be empty, so the full path is shown instead.
                            Text(
                                m.src.removePrefix(target).ifEmpty { m.src },
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The destination is shown relative to the folder with its leading
                            // slashes trimmed. For example, `/x/DCIM/2024/03/IMG_1.jpg` is shown
                            // as `→ 2024/03/IMG_1.jpg`.
                            Text(
                                "→ " + m.dst.removePrefix(target).trimStart('/'),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.primary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }

    if (picker) {
        // The dialog opens at the current folder, or at the fixed storage path when none is set.
        // Picking a folder stores its absolute path, saves it, and clears the plan made for the
        // old folder.
        FolderPickerDialog(
            start = File(target.ifBlank { "/storage/emulated/0" }),
            onDismiss = { picker = false },
            onPick = {
                picker = false
                target = it.absolutePath
                state.prefs.organizeTarget = target
                state.clearOrganizePlan()
            }
        )
    }
}
