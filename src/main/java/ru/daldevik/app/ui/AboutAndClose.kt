package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

/** Закрыть главное меню и вызвать onAbout. */
internal fun AboutAndClose(
    mainMenu: MutableState<Boolean>,
    onAbout: () -> Unit,
): () -> Unit =
    {
        mainMenu.value = false
        onAbout()
    }
