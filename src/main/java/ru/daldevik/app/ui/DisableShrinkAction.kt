/*
 * Click handler that turns the shared shrink option off by writing false.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

internal class DisableShrinkAction(
    private val shrink: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        shrink.value = false
    }
}
