package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

/** Закрыть главное меню и вызвать onSettings. */
internal fun SettingsAndClose(
    mainMenu: MutableState<Boolean>,
    onSettings: () -> Unit,
): () -> Unit =
    {
        mainMenu.value = false
        onSettings()
    }
