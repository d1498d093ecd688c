/*
 * Same effect as EnableShrinkAction: writes true into the shared shrink state.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

internal class EnableShrinkSecondAction(
    private val shrink: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        shrink.value = true
    }
}
