/*
 * Row-scoped button label chosen once at construction: «Обновить» when updating is true, otherwise
 * «Поделиться».
 */
package ru.daldevik.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SetupButtonLabel(
    private val updating: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        Text(if (updating) "Обновить" else "Поделиться")
    }
}
