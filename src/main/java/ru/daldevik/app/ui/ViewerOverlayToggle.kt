/*
 * Callback that flips a shared overlay visibility flag each time it runs.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

internal class ViewerOverlayToggle(
    private val overlay: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        overlay.value = !overlay.value
    }
}
