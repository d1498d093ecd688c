/*
 * Builds a handler that hides the main menu, then asks the state to stop scanning.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

internal fun StopScanAndClose(state: AppState, mainMenu: MutableState<Boolean>): () -> Unit =
    {
        mainMenu.value = false
        state.stopScan()
    }
