/*
 * Builds a click handler that shows the main menu by setting its flag to true.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

internal fun OpenMainMenu(mainMenu: MutableState<Boolean>): () -> Unit =
    { mainMenu.value = true }
