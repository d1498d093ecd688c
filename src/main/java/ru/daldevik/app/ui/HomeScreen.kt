/*
 * Builds the home screen, which shows an access banner, a background-scan progress strip, and
 * either an empty-state hint or the flattened folder tree for the current root. The tree is
 * reloaded by a LaunchedEffect whenever the root path or the `ScanBus.treeDirty` value changes.
 * Rows are rebuilt from `state.treeData` and `state.expanded`. Three remembered flags are shared
 * with the top-bar composables, and the `picker` flag also controls the folder picker dialog at
 * the end.
 */
package ru.daldevik.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.LaunchedEffect
import java.io.File
import ru.daldevik.app.index.NodeKey
import ru.daldevik.app.index.buildRows
import ru.daldevik.app.scan.ScanBus

/**
 * Главный экран: дерево от выбранного корня, полоса фонового сканирования и выбор папки.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    state: AppState,
    onRequestMedia: () -> Unit,
    onRequestAllFiles: () -> Unit,
    onOpenNode: (NodeKey) -> Unit,
    onFindDuplicates: () -> Unit,
    onOrganize: () -> Unit,
    onMyLinks: () -> Unit,
    onSettings: () -> Unit,
    onAbout: () -> Unit,
) {
    // These UI-only flags survive recomposition but not configuration changes. `rootMenu` and
    // `picker` go to `RootSelectorRow`, and `mainMenu` goes to `HomeTopBarActions`.
    val rootMenu = remember { mutableStateOf(false) }
    val picker = remember { mutableStateOf(false) }
    val mainMenu = remember { mutableStateOf(false) }

    val root = state.root
    // Collection pauses while the lifecycle is below STARTED, so the progress strip stops updating
    // in the background.
    val scan = ScanBus.state.collectAsStateWithLifecycle()

    // Перечитываем дерево при смене корня и при изменении treeDirty.
    val treeDirty = ScanBus.treeDirty.collectAsStateWithLifecycle()
    // The effect is keyed on the path string rather than the root object, so a new root object
    // with the same path does not trigger a reload. A key change cancels any reload still running
    // and starts a fresh one.
    LaunchedEffect(root?.path, treeDirty.value) { state.reloadTree() }
    // The keys are compared by equality, so toggling a node changes `expanded` and rebuilds the
    // rows. Recompositions that change neither key reuse the cached list.
    val rows = remember(state.treeData, state.expanded) { buildRows(state.treeData, state.expanded) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    RootSelectorRow(root = root, state = state, rootMenu = rootMenu, picker = picker)
                },
                actions = {
                    HomeTopBarActions(
                        mainMenu = mainMenu,
                        onOrganize = onOrganize,
                        onFindDuplicates = onFindDuplicates,
                        onMyLinks = onMyLinks,
                        onSettings = onSettings,
                        onAbout = onAbout,
                        scan = scan,
                        state = state,
                    )
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Баннер доступа всегда сверху, в том числе в пустом состоянии.
            AccessBanner(
                mode = state.mode,
                hasMedia = state.hasMedia,
                onRequestMedia = onRequestMedia,
                onRequestAllFiles = onRequestAllFiles,
            )

            // Полоса фонового сканирования видна, только пока скан идёт.
            if (scan.value.running) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(scan.value.text, style = MaterialTheme.typography.bodySmall)
                    val frac = scan.value.fraction
                    // A null fraction shows an indeterminate bar, and any other value shows a
                    // determinate one.
                    if (frac == null) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
                    } else {
                        LinearProgressIndicator(
                            progress = FractionProvider(frac),
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        )
                    }
                }
            }

            // With no root there is nothing to list, so only the banner, the optional scan strip
            // and this hint appear.
            if (root == null) {
                EmptyState(
                    title = "Корень не выбран",
                    hint = "Дайте доступ к файлам, и появится список томов устройства.",
                )
            } else {
                // Плоский список строк дерева в одном LazyColumn.
                LazyColumn(Modifier.fillMaxSize()) {
                    // `TreeRowList` returns a `LazyListScope` extension, which is invoked with
                    // this scope to add the rows to the LazyColumn.
                    TreeRowList(rows, state, onOpenNode)(this)
                }
            }
        }
    }

    if (picker.value) {
        // When no root is chosen, the picker opens at the primary shared-storage path.
        val start = root?.file ?: File("/storage/emulated/0")
        // Both dismissing and picking clear the flag so the dialog closes. A pick hands the
        // absolute path to `state.openPath`.
        FolderPickerDialog(
            start = start,
            onDismiss = { picker.value = false },
            onPick = { dir ->
                picker.value = false
                state.openPath(dir.absolutePath)
            },
        )
    }
}
