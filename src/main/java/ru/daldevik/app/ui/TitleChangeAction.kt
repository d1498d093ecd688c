/*
 * Text-field handler that stores input as the title, capped at 120 characters.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

internal class TitleChangeAction(
    private val title: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // A 130-character input keeps its first 120; shorter input stays unchanged.
        title.value = it.take(120)
    }
}
