/*
 * Shows a Compose dialog where the user picks a compression level for the selected files and then
 * starts compression. It reads compressBusy and compressInfos from the shared AppState and picks
 * one of three views. While a busy message is set, it shows only a spinner with a cancel button.
 * With no infos, it explains that nothing local can be compressed. Otherwise it builds a plan for
 * each level and file, sums the estimated sizes and draws one selectable card per level.
 */
package ru.daldevik.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.daldevik.app.core.Dates
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.video.Compress

/**
 * Диалог сжатия: уровни сжатия с оценкой итогового размера для выбранных файлов.
 * Оригиналы остаются на месте, сжатые файлы появляются рядом («_сжато»).
 */
@Composable
fun CompressDialog(state: AppState, rows: List<FileRow>, onDismiss: () -> Unit) {
    val infos = state.compressInfos
    val prepBusy = state.compressBusy
    // The level is kept in remembered state, starting from the saved preference, so tapping a card
    // changes only this dialog until the user confirms.
    var level by remember { mutableStateOf(state.prefs.compressLevel) }

    if (prepBusy != null) {
        // The dismiss request does nothing, so tapping outside or pressing back cannot close the
        // dialog while work is being prepared; only the Cancel button reacts, through
        // cancelCompress.
        AlertDialog(onDismissRequest = {},
            confirmButton = { TextButton(onClick = { state.cancelCompress() }) { Text("Отменить") } },
            title = { Text("Сжатие") },
            text = { Column {
                CircularProgressIndicator()
                Text(prepBusy, modifier = Modifier.padding(top = 12.dp))
            }})
        // Returning here keeps the level picker from also being composed while the busy dialog is
        // shown.
        return
    }
    if (infos.isEmpty()) {
        AlertDialog(onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
            title = { Text("Сжатие") },
            text = { Text("Не нашёл локальных файлов из выборки — все выбранные " +
                "в облаке. Сначала скачай их, тогда смогу сжать.") })
        return
    }

    val total = infos.sumOf { it.size }
    // Each level key maps to a list of plans in the same order as infos, which is what lets the
    // later zip calls pair every file with its own plan.
    val plans = Compress.LEVELS.associate { lv ->
        lv.key to infos.map { Compress.makePlan(it, lv.key) } }
    // Per level, this sums one estimate per file; with three files of estimated 10, 20 and 30 MB,
    // that level shows about 60 MB.
    val estimates = plans.mapValues { (_, ps) ->
        infos.zip(ps).sumOf { (inf, p) -> Compress.estimateBytes(p, inf.duration) } }

    AlertDialog(onDismissRequest = onDismiss,
        title = { Text("Сжать ${Dates.filesCount(infos.size)}") },
        confirmButton = { TextButton(onClick = {
            state.prefs.compressLevel = level
            onDismiss()
            state.runCompress(rows, level)
        }) { Text("Сжать") } },
        dismissButton = { TextButton(onClick = { state.cancelCompress(); onDismiss() }) {
            Text("Отмена") } },
        text = { Column {
            Text("Сейчас ${Dates.humanSize(total)}. Оригиналы останутся на месте — рядом " +
                "появятся файлы «_сжато».",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Compress.LEVELS.forEach { lv ->
                val selected = level == lv.key
                // Сколько файлов на этом уровне сжимать бессмысленно
                val pointless = infos.zip(plans.getValue(lv.key)).count { (inf, p) ->
                    val (verdict, _) = Compress.judge(inf, p,
                        Compress.estimateBytes(p, inf.duration)); verdict == "pointless" }
                OutlinedCard(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                        .clickable { level = lv.key },
                    border = BorderStroke(if (selected) 2f.dp else 1f.dp,
                        if (selected) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.outlineVariant)
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(lv.title, style = MaterialTheme.typography.titleSmall)
                        Text(lv.hint, style = MaterialTheme.typography.bodySmall)
                        Text("≈ ${Dates.humanSize(estimates.getValue(lv.key))}",
                            style = MaterialTheme.typography.bodySmall)
                        if (pointless > 0) {
                            Text("Без толку для $pointless из ${infos.size}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }})
}
