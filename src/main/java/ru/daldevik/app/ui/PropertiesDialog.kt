/*
 * Shows a scrollable dialog with the properties of one indexed file, built mostly from the FileRow
 * fields already in memory. Three values need disk or database access: a place label from the
 * coordinates, whether the path still exists, and the user's manual junk mark. These load on the
 * IO dispatcher once per row id and appear after the first frame. Every property row goes through
 * Field, which shows an empty value as a muted placeholder.
 */
package ru.daldevik.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.daldevik.app.core.Dates
import ru.daldevik.app.core.Kinds
import ru.daldevik.app.data.Db
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.data.junkMark
import ru.daldevik.app.index.Cities

/**
 * Свойства файла. Основное — из проиндексированной [FileRow]; место, наличие
 * файла на диске и ручная отметка мусора подгружаются в фоне.
 */
@Composable
fun PropertiesDialog(row: FileRow, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Keying produceState on row.id restarts the background load when a different row is shown.
    // Until the load finishes, the dialog renders with the Extra() defaults.
    val extra by produceState(initialValue = Extra(), row.id) {
        value = withContext(Dispatchers.IO) {
            Extra(
                place = if (row.gpsLat != null && row.gpsLon != null)
                    Cities.placeLabel(row.gpsLat, row.gpsLon) else "",
                exists = File(row.path).exists(),
                junkMark = Db.get(context).junkMark(row.path),
            )
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = { Text("Свойства", style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                Field("Имя", row.name)
                // For "/sdcard/DCIM/a.jpg" this gives "/sdcard/DCIM". A path with no slash falls
                // back to "/". "/a.jpg" gives an empty string and so shows the placeholder.
                Field("Папка", row.path.substringBeforeLast('/', "/"))
                Field("Вид", kindTitle(row))
                Field("Размер", Dates.humanSize(row.size))
                // A zero dimension yields an empty string, so the placeholder appears instead of
                // "0×0".
                Field(
                    "Разрешение",
                    if (row.width > 0 && row.height > 0) "${row.width}×${row.height}" else "",
                )
                if (row.kind == Kinds.VIDEO) Field("Длительность", Dates.humanDuration(row.duration))
                Field("Дата съёмки", row.shotTs?.let { Dates.formatDate(it) } ?: "")
                Field("Дата файла", Dates.formatDate(row.mtime))
                Field("Камера", row.camera)
                Field(
                    "Координаты",
                    if (row.gpsLat != null && row.gpsLon != null) Cities.coordLabel(row.gpsLat, row.gpsLon) else "",
                )
                Field("Место", extra.place)
                if (row.isScreenshot) Field("Снимок экрана", "да")
                // Ручная отметка пользователя важнее решения автоматики.
                when (extra.junkMark) {
                    // Mark 0 means the user ruled the file not junk, and 1 means the user ruled it
                    // junk. Any other value defers to row.junk. If that flag is false, no junk
                    // line is shown at all.
                    0 -> Field("Мусор", "нет — ваше решение, автоматика больше не тронет")
                    1 -> Field("Мусор", "да — ваше решение")
                    else -> if (row.junk) Field("Мусор", "да — решила автоматика")
                }
                if (row.favorite) Field("Избранное", "да")
                // This line depends on the background existence check, so it reflects the disk
                // state when the dialog opened, not the index.
                if (!extra.exists) Field("Файл", "не найден на диске — нужно обновить индекс")
            }
        },
    )
}

/**
 * Strips the " файлы" suffix from the kind's display name and appends the upper-cased extension.
 * If the name were "Видео файлы" and the file "clip.mp4", the result would be "Видео · MP4". An
 * unknown kind leaves only " · MP4".
 */
private fun kindTitle(row: FileRow): String {
    val ext = Kinds.extension(row.name).uppercase()
    val kind = (Kinds.NAMES[row.kind] ?: "").removeSuffix(" файлы")
    return if (ext.isEmpty()) kind else "$kind · $ext"
}

@Composable
private fun Field(label: String, value: String) {
    // The label column has a fixed 112dp width so that values line up across rows.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.width(112.dp),
        )
        // The value takes the remaining width through weight(1f) and is cut to four lines with an
        // ellipsis.
        Text(
            text = value.ifEmpty { "нет данных" },
            color = if (value.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant
            else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
    }
}
