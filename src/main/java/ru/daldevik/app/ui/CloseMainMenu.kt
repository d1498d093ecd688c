/*
 * Builds a click handler that hides the main menu by clearing its flag.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

internal fun CloseMainMenu(mainMenu: MutableState<Boolean>): () -> Unit =
    { mainMenu.value = false }
