/*
 * Same effect as DisableShrinkAction: writes false into the shared shrink state.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

internal class DisableShrinkSecondAction(
    private val shrink: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        shrink.value = false
    }
}
