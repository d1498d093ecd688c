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
        when (stage.value) {
            STAGE_CODE -> "Войти"
            STAGE_ADOPT -> "Перенести"
            else -> "Получить код"
        },
    )
}

/** Надпись второй кнопки: на шаге переноса — отказ от переноса. */
@Composable
internal fun RowScope.LoginSheetDismissLabel(stage: MutableState<Int>) {
    // Only stage 2 switches the label; every other stage value shows the cancel text.
    Text(if (stage.value == STAGE_ADOPT) "Не переносить" else "Отмена")
}
