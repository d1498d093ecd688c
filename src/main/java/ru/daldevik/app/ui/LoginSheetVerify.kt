/*
 * Verifies the code and saves the email, then either finishes login or opens the adopt stage with
 * every found device preselected.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.daldevik.app.Prefs
import ru.daldevik.app.net.KnownDevice

/** Шаг 1: подтвердить код, сохранить почту и предложить перенос найденных устройств. */
internal suspend fun loginSheetVerify(prefs: Prefs, onDone: (String) -> Unit,
        email: MutableState<String>, code: MutableState<String>,
        devices: MutableState<List<KnownDevice>>, picked: MutableState<Set<String>>,
        stage: MutableState<Int>) {
    val api = loginSheetApi(prefs)
    val list = withContext(Dispatchers.IO) { loginSheetFetchDevices(api, email, code) }
    // Saved before the branch, so the email is stored whether or not devices are found; it is
    // skipped if verify throws.
    prefs.webshareEmail = email.value // аккаунт подтверждён
    if (list.isEmpty()) onDone(email.value)
    else {
        devices.value = list
        // All devices start picked; for example, devices with ids a, b and a give {a, b}, because
        // duplicate ids collapse.
        picked.value = list.map { it.installId }.toSet()
        stage.value = STAGE_ADOPT
    }
}
