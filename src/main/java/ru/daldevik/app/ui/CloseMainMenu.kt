package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

/**
 * Returns a handler; the menu closes only when it is invoked.
 */
private fun CloseMainMenu(mainMenu: MutableState<Boolean>): () -> Unit =
    { mainMenu.value = false }
