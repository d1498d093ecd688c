package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

/** Закрыть главное меню и вызвать onMyLinks. */
internal fun MyLinksAndClose(
    mainMenu: MutableState<Boolean>,
    onMyLinks: () -> Unit,
): () -> Unit =
    {
        mainMenu.value = false
        onMyLinks()
    }
