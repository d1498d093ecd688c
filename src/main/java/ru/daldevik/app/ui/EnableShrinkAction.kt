/*
 * Click handler that turns the shared shrink option on by writing true.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

internal class EnableShrinkAction(
    private val shrink: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        shrink.value = true
    }
}
