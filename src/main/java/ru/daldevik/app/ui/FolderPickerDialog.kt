package ru.daldevik.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import ru.daldevik.app.scan.Roots

/** Выбор папки: переход вглубь по подпапкам и на уровень вверх, «Выбрать» отдаёт текущую. */
@Composable
fun FolderPickerDialog(start: File, onDismiss: () -> Unit, onPick: (File) -> Unit) {
    var dir by remember { mutableStateOf(start) }
    val subdirs = remember(dir) { Roots.subdirs(dir) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(dir.absolutePath, style = MaterialTheme.typography.titleSmall) },
        text = {
            Column {
                // Наверх — только если родитель читается.
                dir.parentFile?.takeIf { it.canRead() }?.let { up ->
                    Text("↑ Наверх", Modifier.fillMaxWidth().clickable { dir = up }.padding(vertical = 10.dp))
                }
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(subdirs, key = { it.absolutePath }) { sub ->
                        Text(sub.name, Modifier.fillMaxWidth().clickable { dir = sub }.padding(vertical = 10.dp))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onPick(dir) }) { Text("Выбрать") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
