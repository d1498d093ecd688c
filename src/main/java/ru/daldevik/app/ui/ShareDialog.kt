/*
 * Shows a confirmation dialog before large photos are shared, built entirely from a precomputed
 * Sharing.Plan. The counts, byte totals and target long side all come from the plan, so nothing is
 * measured here. Each way out maps to one callback: the confirm button calls onShrink, the dismiss
 * button calls onOriginals, and a back press or outside tap calls onDismiss. The dialog never
 * hides itself, so the caller must stop composing it after any of these callbacks.
 */
package ru.daldevik.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.daldevik.app.core.Dates
import ru.daldevik.app.files.Sharing

/**
 * Диалог перед отправкой крупных фотографий:
 * уменьшенные копии либо оригиналы без изменений.
 */
@Composable
fun ShareDialog(
    plan: Sharing.Plan,
    onDismiss: () -> Unit,
    onOriginals: () -> Unit,
    onShrink: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Поделиться большими фотографиями") },
        text = {
            Column {
                // The count compares bigPhotos.size with rows.size, so 3 large entries among 10
                // rows reads "3 из 10". Both byte totals go to Dates.humanSize unformatted.
                Text(
                    "Крупных фотографий: ${plan.bigPhotos.size} из ${plan.rows.size} — " +
                        "${Dates.humanSize(plan.bigBytes)}. После уменьшения до ${plan.longSide} px " +
                        "будет примерно ${Dates.humanSize(plan.shrunkBytes)}.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "У уменьшенной копии не остаётся координат съёмки.",
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // With no heavy videos this note is left out entirely rather than showing a zero
                // count.
                if (plan.heavyVideos.isNotEmpty()) {
                    Text(
                        "Тяжёлых роликов: ${plan.heavyVideos.size} — их уменьшить нельзя, " +
                            "уйдут как есть.",
                        modifier = Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onShrink) {
                // The label repeats plan.longSide so the button matches the size promised in the
                // text above.
                Text("Уменьшить до ${plan.longSide} px")
            }
        },
        dismissButton = {
            TextButton(onClick = onOriginals) { Text("Отправить как есть") }
        },
    )
}
