package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

/** Закрыть главное меню и вызвать onFindDuplicates. */
internal fun FindDuplicatesAndClose(
    mainMenu: MutableState<Boolean>,
    onFindDuplicates: () -> Unit,
): () -> Unit =
    {
        mainMenu.value = false
        onFindDuplicates()
    }
