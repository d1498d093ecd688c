package ru.daldevik.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Надпись кнопки зависит от шага. */
@Composable
internal fun RowScope.LoginSheetButtonLabel(stage: MutableState<Int>) {
    // Stage 0 and any unlisted stage show the get-code label.
    Text(
        when (readStage(stage)) {
            1 -> "Войти"
            2 -> "Перенести"
            else -> "Получить код"
        },
    )
}
