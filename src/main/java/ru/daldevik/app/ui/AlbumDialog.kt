package ru.daldevik.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.daldevik.app.data.Album
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.index.NodeKey

/**
 * Альбомы для файлов [rows]: выбрать альбом и добавить, завести новый, убрать из альбома,
 * где файлы уже лежат, переименовать или удалить альбом. Список перечитывается после
 * каждого изменения (dataTick).
 */
@Composable
fun AlbumDialog(state: AppState, rows: List<FileRow>, onDismiss: () -> Unit) {
    val albums by produceState(emptyList<Album>(), state.dataTick) { value = state.albums() }
    val holding by produceState(emptySet<Long>(), state.dataTick, rows) { value = state.albumsFor(rows) }
    var chosen by remember { mutableStateOf<Album?>(null) }
    LaunchedEffect(Unit) { if (chosen == null) chosen = state.defaultAlbum(NodeKey("")) }
    var newName by remember { mutableStateOf("") }
    // Альбом, который сейчас переименовывают, и новое имя для него.
    var renaming by remember { mutableStateOf<Album?>(null) }
    var rename by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("В альбом") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                albums.forEach { a ->
                    Row(
                        Modifier.fillMaxWidth().selectable(chosen?.id == a.id) { chosen = a },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = chosen?.id == a.id, onClick = { chosen = a })
                        Text(a.name, Modifier.weight(1f))
                        if (a.id in holding) {
                            TextButton(onClick = { state.removeFromAlbum(rows, a.id) }) { Text("Убрать") }
                        }
                    }
                    if (chosen?.id == a.id) {
                        Row {
                            TextButton(onClick = { renaming = a; rename = a.name }) { Text("Переименовать") }
                            TextButton(onClick = { state.deleteAlbum(a.id); chosen = null }) { Text("Удалить альбом") }
                        }
                    }
                }
                renaming?.let { a ->
                    OutlinedTextField(
                        value = rename, onValueChange = { rename = it },
                        label = { Text("Новое имя для «${a.name}»") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                    TextButton(onClick = {
                        if (rename.isNotBlank()) state.renameAlbum(a.id, rename)
                        renaming = null
                    }) { Text("Сохранить имя") }
                }
                OutlinedTextField(
                    value = newName, onValueChange = { newName = it },
                    label = { Text("Новый альбом") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                TextButton(onClick = { state.createAlbumAndAdd(newName, rows); onDismiss() }) {
                    Text("Создать и добавить")
                }
                if (albums.isEmpty()) {
                    Text(
                        "Альбомов пока нет.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        confirmButton = {
            val a = chosen
            TextButton(
                enabled = a != null,
                onClick = { if (a != null) state.addToAlbum(rows, a.id, a.name); onDismiss() },
            ) { Text("Добавить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}
