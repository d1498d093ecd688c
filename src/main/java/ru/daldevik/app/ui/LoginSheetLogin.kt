package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState
import ru.daldevik.app.Prefs
import ru.daldevik.app.net.ShareApi

/** Шаг 0: регистрация устройства, затем запрос кода на почту. */
internal suspend fun loginSheetLogin(api: ShareApi, prefs: Prefs,
        email: MutableState<String>, note: MutableState<String>) {
    // Registration must finish first; login is only requested once it returns without throwing.
    api.ensureRegistered()
    keep(prefs, api)
    note.value = api.login(email.value)
}
