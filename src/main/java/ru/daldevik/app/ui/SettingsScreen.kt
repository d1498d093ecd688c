/*
 * Shows a settings screen that copies values from state.prefs into local Compose state, lets the
 * user edit them with chips, sliders and a switch, and writes each change back to prefs. Sliders
 * update local state on every drag step but save to prefs only when the drag ends, while the chips
 * and the switch save at once. Choosing an event gap also calls state.reloadTree. The full-access
 * button appears only while state.mode is not ALL_FILES.
 */
package ru.daldevik.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.daldevik.app.Prefs
import ru.daldevik.app.files.Mode

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    state: AppState,
    onRequestAllFiles: () -> Unit,
    onBack: () -> Unit,
) {
    val prefs = state.prefs
    // Each value is read from prefs once, on first composition, because remember has no keys; a
    // pref changed elsewhere while this screen stays composed is not shown here.
    var gap by remember { mutableIntStateOf(prefs.eventGapHours) }
    var thumb by remember { mutableIntStateOf(prefs.thumbSize) }
    var askMb by remember { mutableIntStateOf(prefs.shareAskMb) }
    var videoMb by remember { mutableIntStateOf(prefs.shareVideoMb) }
    var longSide by remember { mutableIntStateOf(prefs.shareLongSide) }
    var watch by remember { mutableStateOf(prefs.watchEnabled) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки") },
                navigationIcon = { BackNavigationIcon(onBack) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Section("Доступ к файлам")
            Text(
                when (state.mode) {
                    Mode.ALL_FILES -> "Полный доступ выдан: видны все файлы, работает раскладка."
                    Mode.MEDIA_ONLY -> "Видны только фото и видео из медиатеки."
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (state.mode != Mode.ALL_FILES) {
                OutlinedButton(onRequestAllFiles, Modifier.padding(top = 8.dp)) {
                    Text("Выдать полный доступ")
                }
            }

            HorizontalDivider(Modifier.padding(vertical = 16.dp))
            Section("Событие начинается после перерыва")
            Row {
                // Each entry of Prefs.EVENT_GAPS gets one chip, shown as selected only when it
                // equals gap exactly, so a stored gap that is not in the list leaves no chip
                // selected. A tap saves the pref and reloads the tree every time, even when that
                // chip is already selected.
                Prefs.EVENT_GAPS.forEach { v ->
                    FilterChip(
                        selected = gap == v,
                        onClick = {
                            gap = v
                            prefs.eventGapHours = v
                            state.reloadTree()
                        },
                        label = { Text(gapLabel(v)) },
                        modifier = Modifier.padding(end = 8.dp),
                    )
                }
            }

            HorizontalDivider(Modifier.padding(vertical = 16.dp))
            Section("Размер плиток: $thumb dp")
            // steps = 6 adds six stops between the ends, so the 96 to 320 range has eight
            // positions 32 dp apart: 96, 128, 160 and so on up to 320.
            Slider(
                value = thumb.toFloat(),
                onValueChange = { thumb = it.toInt() },
                onValueChangeFinished = { prefs.thumbSize = thumb },
                valueRange = 96f..320f,
                steps = 6,
            )

            HorizontalDivider(Modifier.padding(vertical = 16.dp))
            Section("Отправка файлов")
            Text(
                "Спрашивать про уменьшение фотографий тяжелее $askMb МБ",
                style = MaterialTheme.typography.bodyMedium,
            )
            // This slider has no steps, so it moves smoothly and toInt cuts off the fraction: 12.7
            // shows and saves as 12 MB. The value reaches prefs only when the drag ends.
            Slider(
                value = askMb.toFloat(),
                onValueChange = { askMb = it.toInt() },
                onValueChangeFinished = { prefs.shareAskMb = askMb },
                valueRange = 0f..50f,
            )
            Text(
                "Предупреждать о роликах тяжелее $videoMb МБ",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Same truncation over 0 to 1000 MB; the label follows the drag, but
            // prefs.shareVideoMb changes only when the drag ends.
            Slider(
                value = videoMb.toFloat(),
                onValueChange = { videoMb = it.toInt() },
                onValueChangeFinished = { prefs.shareVideoMb = videoMb },
                valueRange = 0f..1000f,
            )
            Text(
                "Длинная сторона уменьшенной копии: $longSide px",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Smooth slider over 640 to 4096 px; the label and the saved value are the truncated
            // whole pixel count.
            Slider(
                value = longSide.toFloat(),
                onValueChange = { longSide = it.toInt() },
                onValueChangeFinished = { prefs.shareLongSide = longSide },
                valueRange = 640f..4096f,
            )

            HorizontalDivider(Modifier.padding(vertical = 16.dp))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column all the width the Switch does not need, so long
                // text wraps and the Switch keeps its own size at the right edge.
                Column(Modifier.weight(1f)) {
                    Text("Следить за изменениями", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "Новые снимки появляются в сетке сами, без кнопки «Обновить». " +
                            "Автоперескан работает, пока обход укладывается в 10 секунд.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Unlike the sliders, each toggle is written to prefs at once.
                Switch(
                    checked = watch,
                    onCheckedChange = {
                        watch = it
                        prefs.watchEnabled = it
                    },
                )
            }
        }
    }
}

@Composable
private fun Section(title: String) {
    // Group heading: the title in the primary colour with 8 dp of space below, placed at the start
    // of each settings group.
    Text(
        title,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

/** Подпись чипа перерыва между событиями: «4 ч», «12 ч»… */
internal fun gapLabel(hours: Int): String = "$hours ч"
