/*
 * Requests a login code for the entered email and then moves the sheet to the code stage.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.daldevik.app.Prefs

internal suspend fun loginSheetSubmit(prefs: Prefs, email: MutableState<String>,
        note: MutableState<String>, stage: MutableState<Int>) {
    val api = loginSheetApi(prefs)
    withContext(Dispatchers.IO) { loginSheetLogin(api, prefs, email, note) }
    // Reached only if the request did not throw, so a failure leaves the sheet at the email stage.
    stage.value = STAGE_CODE
}
