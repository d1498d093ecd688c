/*
 * Stores each edit of a code field as its first six digits, so "12a3-4567" becomes "123456".
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState

internal class CodeInputHandler(
    private val code: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        code.value = text.filter { it.isDigit() }.take(6)
    }
}
