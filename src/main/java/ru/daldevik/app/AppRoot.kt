/*
 * Picks the screen to show from the top of a navigation stack and draws dialogs on top of it.
 * AppRoot renders whichever screen `nav.current` holds, and the screens' callbacks push or pop
 * stack entries. Three remembered values (`sharePlan`, `viewerFavorite`, `properties`) hold the
 * pending target of a dialog. Each dialog shows while its value is non-null, and dismissing it
 * sets the value back to null. The update offer and its callbacks come from the caller, and
 * `state.message` is shown once as a toast.
 */
package ru.daldevik.app

import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import ru.daldevik.app.core.Kinds
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.files.Opening
import ru.daldevik.app.files.Sharing
import ru.daldevik.app.index.NodeKey
import ru.daldevik.app.ui.AboutScreen
import ru.daldevik.app.ui.AlbumDialog
import ru.daldevik.app.ui.AppState
import ru.daldevik.app.ui.DupScreen
import ru.daldevik.app.ui.GridScreen
import ru.daldevik.app.ui.HomeScreen
import ru.daldevik.app.ui.MyLinksScreen
import ru.daldevik.app.ui.NavStack
import ru.daldevik.app.ui.OrganizeScreen
import ru.daldevik.app.ui.PropertiesDialog
import ru.daldevik.app.ui.Screen
import ru.daldevik.app.ui.SettingsScreen
import ru.daldevik.app.ui.ShareDialog
import ru.daldevik.app.ui.ViewerScreen
import ru.daldevik.app.ui.rememberNavStack
import ru.daldevik.app.update.Updater

/**
 * The caller owns the update flow. While `updateOffer` is non-null the dialog stays up, and
 * tapping outside and tapping "Позже" both call `onUpdateDismiss`.
 */
@Composable
fun AppRoot(
    state: AppState,
    onRequestMedia: () -> Unit,
    onRequestAllFiles: () -> Unit,
    onAutoCheckUpdate: () -> Unit,
    onCheckUpdate: () -> Unit,
    updateOffer: Updater.Latest?,
    onUpdateDismiss: () -> Unit,
    onUpdateAccept: () -> Unit,
) {
    // The stack is remembered here, so it survives recomposition of AppRoot.
    val nav = rememberNavStack()
    val ctx = LocalContext.current
    /** Шаг «параметры шаринга?»: сжимать или нет, решает пользователь. */
    var sharePlan by remember { mutableStateOf<Sharing.Plan?>(null) }
    /** Фото, отданное в «альбом» из просмотрщика — диалог выбора. */
    var viewerFavorite by remember { mutableStateOf<FileRow?>(null) }
    /** Строка, открытая из просмотрщика свойством: диалог в любом экране. */
    var properties by remember { mutableStateOf<FileRow?>(null) }

    /** Автопроверка обновления при первом показе. */
    LaunchedEffect(Unit) { onAutoCheckUpdate() }
    // Итог операции (say) показываем тостом один раз.
    LaunchedEffect(state.message) {
        // Setting `message` to null after the toast stops the effect, which is keyed on the
        // message, from showing it again. The null change restarts the effect, but `let` then does
        // nothing. The same text can be shown again after this.
        state.message?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); state.message = null }
    }

    // An empty selection is ignored. `Sharing.classify` decides whether to ask about shrinking. If
    // it should ask, the plan is stored so the ShareDialog opens. Otherwise the rows are shared at
    // once, without a size.
    fun startShare(rows: List<FileRow>) {
        if (rows.isEmpty()) return
        val plan = Sharing.classify(rows, state.prefs)
        if (plan.askShrink) sharePlan = plan else Sharing.share(ctx, rows)
    }

    // Any screen not matched below, including the start screen, falls to HomeScreen. There, a node
    // whose section is "dups" opens Duplicates instead of a grid.
    when (val screen = nav.current) {
        is Screen.Grid -> {
            GridScreen(
                state = state,
                node = NodeKey.decode(screen.nodeId),
                onBack = { nav.pop() },
                onOpen = { row ->
                    if (row.kind == Kinds.PHOTO) {
                        // Просмотрщик открывается на позиции среди изображений.
                        val images = state.openRows.filter { it.kind == Kinds.PHOTO }
                        // The position counts photos only. For example, with `openRows` = [video,
                        // photoA, photoB], tapping photoB gives 1, not 2. If no match is found
                        // (-1), nothing is pushed.
                        val pos = images.indexOfFirst { it.id == row.id }
                        if (pos >= 0) nav.push(Screen.Viewer(screen.nodeId, pos))
                    } else Opening.open(ctx, row)
                },
                onShare = { rows -> startShare(rows) },
            )
        }

        is Screen.Viewer -> {
            // The list must be filtered exactly as in the Grid's `onOpen`, so that `screen.index`
            // points at the same photo.
            val images = state.openRows.filter { it.kind == Kinds.PHOTO }
            // Each menu item calls `close()`. Delete closes the menu first, then pops the viewer
            // in the delete callback.
            ViewerScreen(
                photos = images,
                startIndex = screen.index,
                onBack = { nav.pop() },
                actions = { row, close ->
                    DropdownMenuItem(
                        text = { Text("Свойства") },
                        onClick = { properties = row; close() },
                    )
                    DropdownMenuItem(
                        text = { Text("Поделиться") },
                        onClick = { startShare(listOf(row)); close() },
                    )
                    DropdownMenuItem(
                        text = { Text("В альбом…") },
                        onClick = { viewerFavorite = row; close() },
                    )
                    DropdownMenuItem(
                        text = { Text("Удалить") },
                        onClick = {
                            close()
                            state.delete(listOf(row)) { nav.pop() }
                        },
                    )
                },
            )
        }

        Screen.Duplicates -> DupScreen(state = state, onBack = { nav.pop() })

        Screen.MyLinks -> MyLinksScreen(state = state, onBack = { nav.pop() })

        Screen.Organize -> OrganizeScreen(state = state, onBack = { nav.pop() })

        Screen.Settings -> SettingsScreen(
            state = state,
            onRequestAllFiles = onRequestAllFiles,
            onBack = { nav.pop() },
        )

        Screen.About -> AboutScreen(
            onBack = { nav.pop() },
            onCheckUpdate = onCheckUpdate,
        )

        else -> HomeScreen(
            state = state,
            onRequestMedia = onRequestMedia,
            onRequestAllFiles = onRequestAllFiles,
            onOpenNode = { key ->
                if (key.section == "dups") nav.push(Screen.Duplicates)
                else nav.push(Screen.Grid(key.encode()))
            },
            onFindDuplicates = {
                state.findDuplicates()
                nav.push(Screen.Duplicates)
            },
            onOrganize = { nav.push(Screen.Organize) },
            onMyLinks = { nav.push(Screen.MyLinks) },
            onSettings = { nav.push(Screen.Settings) },
            onAbout = { nav.push(Screen.About) },
        )
    }

    // Both choices clear the plan before sharing, so the dialog closes. Originals are shared
    // without a size, and shrinking passes `plan.longSide`.
    sharePlan?.let { plan ->
        ShareDialog(
            plan = plan,
            onDismiss = { sharePlan = null },
            onOriginals = {
                sharePlan = null
                Sharing.share(ctx, plan.rows)
            },
            onShrink = {
                sharePlan = null
                Sharing.share(ctx, plan.rows, plan.longSide)
            },
        )
    }

    // Album choice for the single photo picked in the viewer.
    viewerFavorite?.let { row ->
        AlbumDialog(state = state, rows = listOf(row), onDismiss = { viewerFavorite = null })
    }

    // Properties can be opened from the viewer, and the dialog draws over whatever screen is
    // current.
    properties?.let { row ->
        PropertiesDialog(row = row, onDismiss = { properties = null })
    }

    // `versionName` from the offer is shown in the dialog text, and accepting calls
    // `onUpdateAccept`.
    updateOffer?.let { latest ->
        AlertDialog(
            onDismissRequest = onUpdateDismiss,
            title = { Text("Доступно обновление") },
            text = { Text("Версия ${latest.versionName}. Скачать и установить?") },
            confirmButton = {
                TextButton(onClick = onUpdateAccept) { Text("Обновить") }
            },
            dismissButton = {
                TextButton(onClick = onUpdateDismiss) { Text("Позже") }
            },
        )
    }
}
