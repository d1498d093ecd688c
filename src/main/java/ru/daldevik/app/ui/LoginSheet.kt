/*
 * Shows a three-stage sign-in dialog: first an email address, then the code sent to it, then an
 * optional choice of earlier installs whose links should be adopted. All UI state lives in
 * remembered MutableState holders. The holders themselves, not just their values, go to the helper
 * handlers, so those handlers can change the stage, the inputs and the selection. Network work
 * goes through a single pending suspend action in runState, which a LaunchedEffect runs while it
 * marks the dialog busy and captures errors. Client credentials persist in Prefs through keep, and
 * loginSheetApi builds a fresh client from them.
 */
package ru.daldevik.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.daldevik.app.Prefs
import ru.daldevik.app.net.KnownDevice
import ru.daldevik.app.net.ShareApi
import ru.daldevik.app.net.ShareError

/**
 * Stage codes read by the when blocks below. Any value other than STAGE_CODE or STAGE_ADOPT gets
 * the email title, while the body shows nothing for a value outside these three.
 */
internal const val STAGE_EMAIL = 0
internal const val STAGE_CODE = 1
internal const val STAGE_ADOPT = 2

/** Вход на сервис: почта → код → (перепривязка старого устройства). */
@Composable
fun LoginSheet(prefs: Prefs, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    // Each field is kept twice: as its MutableState holder, which is handed to helpers that write
    // to it, and as a delegated value that composition reads.
    val stageState = remember { mutableStateOf(STAGE_EMAIL) }
    val stage by stageState
    // Starts from the address saved in prefs, so a repeat sign-in shows it already filled in.
    val emailState = remember { mutableStateOf(prefs.webshareEmail) }
    val email by emailState
    val codeState = remember { mutableStateOf("") }
    val code by codeState
    val sentInfoState = remember { mutableStateOf("") }
    val sentInfo by sentInfoState
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val devicesState = remember { mutableStateOf<List<KnownDevice>>(emptyList()) }
    val devices by devicesState
    val pickedState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val picked by pickedState
    // Действие, которое выполняется в LaunchedEffect.
    val runState = remember { mutableStateOf<(suspend () -> Unit)?>(null) }
    var run by runState

    // Keyed on run, so assigning a new action restarts this effect and runs it. Clearing run at
    // the end restarts the effect once more, and that pass leaves at the null check without
    // touching busy or error.
    LaunchedEffect(run) {
        val action = run ?: return@LaunchedEffect
        busy = true; error = ""
        // A ShareError shows its own message, which becomes empty if null and so keeps the error
        // line hidden. Any other exception gets a generic prefix in front of its message.
        try { action() } catch (e: ShareError) { error = e.message.orEmpty() }
        catch (e: Exception) { error = "Не получилось: ${e.message}" }
        // Setting run back to null only after the action ends lets the next assigned action, even
        // an identical lambda, count as a key change.
        busy = false; run = null
    }

    // Outside taps and back presses are ignored while busy, so the dialog cannot close during a
    // running action.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(when (stage) {
            STAGE_CODE -> "Код с почты"
            STAGE_ADOPT -> "Перенести ссылки с прежней установки?"
            else -> "Ссылки принадлежат вам, а не приложению"
        }) },
        text = {
            Column {
                when (stage) {
                    STAGE_EMAIL -> {
                        Text(
                            "Укажите адрес почты — пришлём код. Пароля нет. " +
                                "С тем же адресом все ваши ссылки видны на сайте, " +
                                "а при переустановке их не придётся искать заново.",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.height(12.dp))
                        // Disabled while busy, so the address cannot change under a running action
                        // that uses it.
                        OutlinedTextField(
                            value = email, onValueChange = EmailInputHandler(emailState),
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                            label = { Text("Почта") },
                            placeholder = { Text("name@mail.example") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                        )
                    }
                    STAGE_CODE -> {
                        Text(
                            sentInfo,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.height(12.dp))
                        // Uses a numeric keyboard. What actually reaches codeState is decided by
                        // CodeInputHandler.
                        OutlinedTextField(
                            value = code, onValueChange = CodeInputHandler(codeState),
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                            label = { Text("Код") },
                            placeholder = { Text("123456") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                        )
                    }
                    STAGE_ADOPT -> {
                        Text(
                            "С этим адресом уже выкладывали ссылки. Если это было ваше прежнее " +
                                "устройство, отметьте — и ссылки вернутся в список.",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.height(8.dp))
                        // One row per known device. Its checked state is derived from whether its
                        // installId is in picked, so that set alone holds the selection.
                        devices.forEach { dev ->
                            val checked = dev.installId in picked
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .toggleable(checked, onValueChange = DeviceToggleHandler(checked, dev, pickedState)),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // With onCheckedChange set to null, the checkbox takes no clicks
                                // of its own, and the row's toggleable handles taps for the whole
                                // line.
                                Checkbox(checked = checked, onCheckedChange = null)
                                Text("${dev.name} — ссылок: ${dev.albums}")
                            }
                        }
                    }
                }
                // error is reset to empty when each action starts, so a message stays on screen
                // until the next action begins.
                if (error.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(error, color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall)
                }
                // The spinner is shown for the whole time an action runs, alongside the disabled
                // inputs and buttons.
                if (busy) { Spacer(Modifier.height(12.dp)); CircularProgressIndicator() }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && when (stage) {
                    STAGE_EMAIL -> email.contains('@') && email.length >= 5
                    // Any code of four or more characters passes. The adopt stage is always
                    // enabled, even with no device picked.
                    STAGE_CODE -> code.length >= 4
                    else -> true
                },
                onClick = {
                    loginSheetStageAction(stageState, prefs, emailState, sentInfoState, runState,
                        onDone, codeState, devicesState, pickedState)
                }
            ) { LoginSheetButtonLabel(stageState) }
        },
        dismissButton = {
            TextButton(
                enabled = !busy,
                onClick = { loginSheetConfirm(stageState, emailState, onDone, onDismiss) }
            ) { LoginSheetDismissLabel(stageState) }
        }
    )
}

/** Клиент сервиса с параметрами из настроек. */
internal fun loginSheetApi(prefs: Prefs) = ShareApi(prefs.webshareBase, prefs.webshareInstall, prefs.webshareToken)

// Saves installId and token from a client whose call returned without throwing. The next
// loginSheetApi reads them back from prefs, because every step builds a fresh client.
internal fun keep(prefs: Prefs, api: ShareApi) {
    // Both values are read from the same client after its call, so prefs hold the pair that this
    // client ended with.
    prefs.webshareInstall = api.installId
    prefs.webshareToken = api.token
}
