package ru.daldevik.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LoginSheetButtonLabel(
    private val stage: MutableState<Int>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        // Only stage 2 switches the label; every other stage value shows the cancel text.
        Text(if (stage.value == 2) "Не переносить" else "Отмена")
    }
}
