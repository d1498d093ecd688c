/*
 * Callback object that closes an overlay menu by clearing its shared visibility flag.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

internal class OverlayMenuDismiss(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
    }
}
