/*
 * Stores the suspend action that the main button should run at the current stage; it only assigns
 * run and never starts it.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState
import ru.daldevik.app.Prefs
import ru.daldevik.app.net.KnownDevice

/** Что делает кнопка на текущем шаге. */
internal fun loginSheetStageAction(stage: MutableState<Int>, prefs: Prefs,
        email: MutableState<String>,
        note: MutableState<String>, run: MutableState<(suspend () -> Unit)?>,
        onDone: (String) -> Unit, code: MutableState<String>,
        devices: MutableState<List<KnownDevice>>, picked: MutableState<Set<String>>) {
    // Any stage other than STAGE_EMAIL and STAGE_CODE, STAGE_ADOPT included, falls to the adopt
    // step.
    when (stage.value) {
        // The lambdas hold the states, so each reads their values when it runs, not when it is
        // stored.
        STAGE_EMAIL -> run.value = { loginSheetSubmit(prefs, email, note, stage) }
        STAGE_CODE -> run.value = {
            loginSheetVerify(prefs, onDone, email, code, devices, picked, stage)
        }
        else -> run.value = { loginSheetAdoptStep(onDone, picked, prefs, email) }
    }
}
