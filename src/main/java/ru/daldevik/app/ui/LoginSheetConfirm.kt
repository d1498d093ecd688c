package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

/** Вторая кнопка: на шаге переноса завершает вход без переноса, иначе закрывает окно. */
internal fun loginSheetConfirm(stage: MutableState<Int>,
        email: MutableState<String>,
        onDone: (String) -> Unit, onDismiss: () -> Unit) {
    // On stage 2 this finishes sign-in with the email and skips the adopt step.
    if (stage.value == STAGE_ADOPT) onDone(email.value) else onDismiss()
}
