/*
 * Stores each email edit with outer whitespace trimmed, then cut to 120 characters.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

internal class EmailInputHandler(
    private val email: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        email.value = text.trim().take(120)
    }
}
