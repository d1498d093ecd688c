/*
 * Shows the dialog for publishing files by link, choosing what to draw from the phase in the
 * shared ShareBus state: a failure alert, a running dialog, a done dialog or, for any other phase,
 * the setup dialog. Setup hands its start action up through askLogin. If no webshare email is
 * saved, that action is parked in pending and the login sheet is shown, and the action runs only
 * after login completes. A needLogin flag from the bus also resets the bus and opens the same
 * login sheet, which replaces every phase dialog while it is open.
 */
package ru.daldevik.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.daldevik.app.Prefs
import ru.daldevik.app.core.Dates
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.files.Sharing
import ru.daldevik.app.files.WebShare
import ru.daldevik.app.share.ShareBus
import ru.daldevik.app.share.ShareProgress

// Окно выкладывания файлов по ссылке. Состояние отправки берётся из ShareBus:
// пока отправка не идёт, показывается настройка, дальше — прогресс / готово / ошибка.
//
// [rows] — что выложить;
// [favName] — исходное название (если пустое, берётся название по умолчанию);
// [updating] — обновление уже выложенного раздела.
@Composable
fun WebShareSheet(
    rows: List<FileRow>,
    prefs: Prefs,
    updating: Boolean = false,
    favName: String = "",
    onDismiss: () -> Unit,
) {
    // Collected with lifecycle awareness, so the sheet recomposes whenever the bus emits a new
    // phase, progress, note or error.
    val state by ShareBus.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val clip = LocalClipboardManager.current
    var showLogin by remember { mutableStateOf(false) }
    // Holds the start action deferred until login; it is a plain state holder rather than a
    // delegated var so the lambdas below can read and clear it through value.
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }

    // Сервер требует вход — сбрасываем состояние отправки и показываем окно входа.
    LaunchedEffect(state.needLogin) {
        // Keyed on needLogin, so this runs when the flag changes rather than on every
        // recomposition, and a false value does nothing.
        if (state.needLogin) { ShareBus.reset(); showLogin = true }
    }
    if (showLogin) {
        // Dismissing drops the parked start; finishing login runs it once and then clears it. When
        // login was opened by needLogin instead of askLogin, pending is null and onDone only hides
        // the sheet.
        LoginSheet(prefs, onDismiss = { showLogin = false; pending.value = null },
            onDone = { showLogin = false; pending.value?.invoke(); pending.value = null })
        // Early return: while login is open, none of the phase dialogs below are composed.
        return
    }

    // Phases are matched as literal strings, and any phase not listed, including an idle one,
    // falls through to the setup dialog.
    when (state.phase) {
        "failed" -> AlertDialog(onDismissRequest = DismissAction(onDismiss),
            confirmButton = { TextButton(onClick = DismissAction(onDismiss)) { Text("Понятно") } },
            title = { Text("Не удалось выложить") },
            text = { Text(state.error) })

        "prepare", "send" -> RunningDialog(state, onDismiss)

        "done" -> DoneDialog(state, updating, clip, onClose = { ShareBus.reset(); onDismiss() })

        else -> SetupDialog(rows, prefs, updating, favName, ctx, onDismiss,
            askLogin = { start ->
                if (prefs.webshareEmail.isNotBlank()) start()
                else { pending.value = start; showLogin = true }
            })
    }
}

@Composable
private fun SetupDialog(
    rows: List<FileRow>, prefs: Prefs, updating: Boolean, favName: String,
    ctx: Context, onDismiss: () -> Unit, askLogin: ((() -> Unit) -> Unit),
) {
    // The plan is remembered per rows list, so a new list is classified again while the same list
    // keeps its plan across recompositions.
    val plan = remember(rows) { Sharing.classify(rows, prefs) }
    // Remembered without keys, so user edits survive recomposition; the default title is used only
    // when favName is blank.
    val titleState = remember { mutableStateOf(favName.ifBlank { WebShare.defaultTitle(rows) }) }
    val title by titleState
    // Выбор «уменьшить фото / отправить оригиналы» показывается, только если план это предлагает.
    val useCompressState = remember { mutableStateOf(plan.askShrink) }
    val useCompress by useCompressState
    // Примерный объём загрузки: крупные фото при уменьшении считаются по оценке JPEG, остальное — по размеру файла.
    val estimateSize = remember(useCompress) {
        var total = 0L
        for (f in rows) {
            // A row counts as a big photo only when shrinking is chosen and its path appears in
            // plan.bigPhotos. For example, rows of 5 MB, 5 MB and 1 MB where the first two are big
            // photos estimated at 800 KB each give about 2.6 MB when shrinking and 11 MB as
            // originals.
            val isBigPhoto = useCompress && plan.bigPhotos.any { it.path == f.path }
            total += if (isBigPhoto) Sharing.estimateJpegBytes(f, plan.longSide) else f.size
        }
        total
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (updating) "Обновить выложенный раздел" else "Ссылка на ${Dates.filesCount(rows.size)}") },
        text = {
            Column {
                // Edits go into titleState, the same holder ConsentAction receives, so the confirm
                // button works with the current title.
                OutlinedTextField(value = title, onValueChange = TitleChangeAction(titleState),
                    label = { Text("Название") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(12.dp))
                Text("Ссылка живёт неделю, потом перестаёт открываться.", style = MaterialTheme.typography.bodySmall)
                // Without this choice, useCompress keeps its initial value plan.askShrink, which
                // is false here, so the warning about originals below is always shown in that
                // case.
                if (plan.askShrink) {
                    Spacer(Modifier.height(8.dp))
                    // The row and its radio button both write the same state, so a tap anywhere on
                    // the line selects that option.
                    Row(Modifier.fillMaxWidth().selectable(useCompress, onClick = EnableShrinkAction(useCompressState)),
                        verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = useCompress, onClick = EnableShrinkSecondAction(useCompressState))
                        Text("Уменьшить фотографии")
                    }
                    Row(Modifier.fillMaxWidth().selectable(!useCompress, onClick = DisableShrinkAction(useCompressState)),
                        verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = !useCompress, onClick = DisableShrinkSecondAction(useCompressState))
                        Text("Отправить оригиналы")
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text("Будет загружено примерно ${Dates.humanSize(estimateSize)}.", style = MaterialTheme.typography.bodySmall)
                if (!useCompress) {
                    Text("В оригиналах остаются данные съёмки, включая координаты места — их увидит тот, кому вы дадите ссылку.",
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(8.dp))
                Text("Файлы уйдут на сервер «ДискВью» в России. Ссылка секретная и в поиск не попадает, но открыть её сможет любой, кому её перешлют.",
                    style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton(onClick = ConsentAction(prefs, askLogin, ctx, rows, favName, titleState, useCompressState)) {
                with(SetupButtonLabel(updating)) { Content() }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

@Composable
private fun RunningDialog(state: ShareProgress, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // onDismissRequest does nothing, so back or an outside tap cannot close this dialog. It is
    // left only through the minimise button, which calls onDismiss, or through StopSharingAction.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Отправка") },
        text = {
            Column {
                Text(state.text)
                // The note appears only during the send phase, not while preparing, and only when
                // it is non-blank.
                if (state.note.isNotBlank() && state.phase == "send") {
                    Text(state.note, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(12.dp))
                // A null fraction means the amount done is unknown, so a spinner replaces the bar;
                // copying it into a local val lets the progress lambda capture a non-null value.
                val f = state.fraction
                if (f != null) LinearProgressIndicator(progress = { f }, modifier = Modifier.fillMaxWidth())
                else CircularProgressIndicator()
                Spacer(Modifier.height(8.dp))
                Text("Окно можно закрыть — отправка продолжится, ход виден в уведомлении.",
                    style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Свернуть") } },
        dismissButton = { TextButton(onClick = StopSharingAction(ctx, onDismiss)) { Text("Остановить") } },
    )
}

@Composable
private fun DoneDialog(state: ShareProgress, updating: Boolean, clip: ClipboardManager, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Dismissing and the close button both call onClose, which the caller builds to reset the bus
    // before onDismiss, so the done state is cleared on the way out.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (updating) "Раздел обновлён" else "Ссылка готова") },
        text = {
            Column {
                Text(state.url)
                Spacer(Modifier.height(8.dp))
                Text("Ссылку видит только тот, кому вы её отправите.", style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton(onClick = ShareLinkAction(ctx, onClose, state)) { Text("Готово") }
        },
        dismissButton = {
            Row {
                TextButton(onClick = CopyLinkAction(clip, state)) { Text("Копировать") }
                TextButton(onClick = onClose) { Text("Закрыть") }
            }
        },
    )
}
