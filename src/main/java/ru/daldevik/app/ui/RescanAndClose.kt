/*
 * Builds a handler that hides the main menu first, then calls state.rescan().
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

internal fun RescanAndClose(state: AppState, mainMenu: MutableState<Boolean>): () -> Unit =
    {
        mainMenu.value = false
        state.rescan()
    }
