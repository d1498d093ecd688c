package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

/** Закрыть главное меню и вызвать onOrganize. */
internal fun OrganizeAndClose(
    mainMenu: MutableState<Boolean>,
    onOrganize: () -> Unit,
): () -> Unit =
    {
        mainMenu.value = false
        onOrganize()
    }
