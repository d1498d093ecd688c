/*
 * Finishes login after the adopt stage, adopting the picked devices off the main thread first.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.daldevik.app.Prefs

/** Шаг 2: перенести выбранные устройства, затем завершить вход. */
internal suspend fun loginSheetAdoptStep(onDone: (String) -> Unit,
        picked: MutableState<Set<String>>, prefs: Prefs, email: MutableState<String>) {
    // With nothing picked, no API client is built and no request is sent, but login still
    // finishes.
    if (picked.value.isNotEmpty()) {
        val api = loginSheetApi(prefs)
        withContext(Dispatchers.IO) { loginSheetAdopt(api, picked) }
    }
    // Runs only after adoption returns; if it throws, onDone is skipped.
    onDone(email.value)
}
