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
 * Dialog steps in order: email entry, code check, optional adoption of earlier installs.
 */
private const val STAGE_EMAIL = 0
private const val STAGE_CODE = 1
private const val STAGE_ADOPT = 2

/** Вход на сервис: почта → код → (перепривязка старого устройства). */
@Composable
fun LoginSheet(prefs: Prefs, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    var stage by remember { mutableStateOf(STAGE_EMAIL) }
    // Prefilled from the last address saved on completion.
    var email by remember { mutableStateOf(prefs.webshareEmail) }
    var code by remember { mutableStateOf("") }
    var sentInfo by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var devices by remember { mutableStateOf<List<KnownDevice>>(emptyList()) }
    var picked by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Действие, которое выполняется в LaunchedEffect.
    var run by remember { mutableStateOf<(suspend () -> Unit)?>(null) }

    // Keyed on run: each click assigns a new lambda, so the key changes and the effect restarts
    // with that action. Leaving composition cancels it.
    LaunchedEffect(run) {
        val action = run ?: return@LaunchedEffect
        busy = true; error = ""
        // ShareError text is shown as is. Any other exception gets a generic prefix.
        try { action() } catch (e: ShareError) { error = e.message.orEmpty() }
        catch (e: Exception) { error = "Не получилось: ${e.message}" }
        // Clearing run changes the key again. The restarted effect sees null and returns at once.
        // busy is reset on success and on failure alike.
        busy = false; run = null
    }

    /** Клиент сервиса с параметрами из настроек. */
    fun api() = ShareApi(prefs.webshareBase, prefs.webshareInstall, prefs.webshareToken)

    // Saves installId and token from a client whose call returned without throwing. The next api()
    // reads them back from prefs, because every step builds a fresh client.
    fun keep(api: ShareApi) {
        prefs.webshareInstall = api.installId
        prefs.webshareToken = api.token
    }

    // Neither outside taps nor the buttons close the dialog while a request is running.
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
                        OutlinedTextField(
                            value = email, onValueChange = { email = it.trim() },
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
                        OutlinedTextField(
                            value = code, onValueChange = { code = it.trim() },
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
                        devices.forEach { dev ->
                            val checked = dev.installId in picked
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .toggleable(checked, onValueChange = {
                                        picked = if (checked) picked - dev.installId else picked + dev.installId
                                    }),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Clicks are handled by the Row's toggleable, so the whole row is
                                // the touch target.
                                Checkbox(checked = checked, onCheckedChange = null)
                                Text("${dev.name} — ссылок: ${dev.albums}")
                            }
                        }
                    }
                }
                // Stays visible across stage changes until the next action clears it.
                if (error.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(error, color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall)
                }
                if (busy) { Spacer(Modifier.height(12.dp)); CircularProgressIndicator() }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && when (stage) {
                    STAGE_EMAIL -> email.contains('@') && email.length >= 5
                    // At least 4 characters. The field is trimmed like the email.
                    STAGE_CODE -> code.length >= 4
                    else -> true
                },
                onClick = {
                    when (stage) {
                        STAGE_EMAIL -> {
                            run = {
                                val client = api()
                                val r = client.loginStart(email)
                                keep(client)
                                sentInfo = "Код отправлен на ${r.email}."
                                stage = STAGE_CODE
                            }
                        }
                        STAGE_CODE -> {
                            run = {
                                val client = api()
                                val r = client.loginCheck(email, code)
                                keep(client)
                                code = ""
                                if (r.knownDevices.isEmpty()) {
                                    prefs.webshareEmail = email
                                    onDone(email)
                                } else {
                                    devices = r.knownDevices
                                    // Reset so ticks from an earlier pass do not carry over to a
                                    // new device list.
                                    picked = emptySet()
                                    stage = STAGE_ADOPT
                                }
                            }
                        }
                        STAGE_ADOPT -> {
                            run = {
                                val client = api()
                                if (picked.isNotEmpty()) {
                                    client.adopt(picked.toList())
                                    keep(client)
                                }
                                prefs.webshareEmail = email
                                onDone(email)
                            }
                        }
                    }
                }
            ) {
                Text(when (stage) {
                    STAGE_CODE -> "Продолжить"
                    STAGE_ADOPT -> "Перенести"
                    else -> "Дальше"
                })
            }
        },
        dismissButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    when (stage) {
                        // Back keeps the entered email, so the user can correct it and request a
                        // new code.
                        STAGE_CODE -> stage = STAGE_EMAIL
                        // Cancel here still finishes login, without adopting. Unlike the confirm
                        // path, it does not write prefs.webshareEmail.
                        STAGE_ADOPT -> onDone(email)
                        else -> onDismiss()
                    }
                }
            ) { Text(if (stage == STAGE_CODE) "Назад" else "Отмена") }
        }
    )
}
