package ru.daldevik.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.daldevik.app.files.Access
import ru.daldevik.app.files.Mode

/**
 * Explains which access is missing and offers a button to request it. Nothing is shown in
 * ALL_FILES mode, or when media access is granted and full access can't be asked for.
 */
@Composable
fun AccessBanner(
    mode: Mode,
    hasMedia: Boolean,
    onRequestMedia: () -> Unit,
    onRequestAllFiles: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Destructuring is by position in Quad, so keep its field order as title, body, actionLabel,
    // action, or the texts and the callback land in the wrong slots.
    val (title, body, actionLabel, action) = when {
        // This check comes first so that full access hides the banner even when hasMedia is false.
        mode == Mode.ALL_FILES -> return
        !hasMedia -> Quad(
            title = "Нет доступа к фото и видео",
            body = "Без него показывать нечего: приложение читает файлы, которые уже есть на устройстве, и никуда их не отправляет.",
            actionLabel = "Разрешить",
            action = onRequestMedia,
        )
        // Reached only when media access is granted. The full-access offer never replaces the more
        // basic media request.
        Access.canAskAllFiles -> Quad(
            title = "Видны только фото и видео",
            body = "С полным доступом появятся «Другие файлы», раскладка архива по папкам и удаление без лишних вопросов системы.",
            actionLabel = "Дать полный доступ",
            action = onRequestAllFiles,
        )
        else -> return // no banner shown if there's nothing to explain
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = body,
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.bodySmall,
        )
        // The banner keeps no state of its own. It disappears only after the caller passes a new
        // mode or hasMedia.
        TextButton(onClick = action) { Text(actionLabel) }
    }
}

/** Tiny local tuple so both branches above can share a single render path. */
private data class Quad(
    val title: String,
    val body: String,
    val actionLabel: String,
    val action: () -> Unit,
)
