/*
 * Renders the published web albums as one card per album inside a lazy list. Each card shows a
 * title with fallbacks, a line giving the file count, size and expiry state, and the link itself
 * while it is live. Live links offer copy and revoke buttons, and expired ones offer open and
 * republish. The buttons do not call the server. They write the chosen album into confirmRevoke or
 * confirmAgain, or set hint, for other UI to act on. Every button is disabled while busy is true.
 */
package ru.daldevik.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import ru.daldevik.app.core.Dates
import ru.daldevik.app.data.WebAlbum

/**
 * Implemented as a LazyListScope receiver function, so an instance can be passed directly as the
 * content block of a lazy column.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class MyLinksLazyContent(
    private val links: State<List<WebAlbum>>,
    private val busy: MutableState<Boolean>,
    private val clipboard: ClipboardManager,
    private val hint: MutableState<String>,
    private val context: Context,
    private val confirmAgain: MutableState<WebAlbum?>,
    private val state: AppState,
    private val confirmRevoke: MutableState<WebAlbum?>,
    private val tick: MutableState<Int>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Read once so the count, the key lambda and every item lambda index the same list
        // snapshot.
        val list = links.value
        // Keys must be unique within a lazy list, so two albums sharing a url would make the list
        // throw.
        lazyColumn.items(
            count = list.size,
            key = { index -> list[index].url },
            contentType = { null }
        ) { index ->
            val album = list[index]
            // Computed once per item so the url line and the button set always agree on whether
            // the link is live.
            val live = isLive(album.expiresTs)
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // ifBlank also treats whitespace as blank. An empty title with favName "Trip"
                    // shows "Trip", and if both are blank the fixed placeholder is shown.
                    val title = album.title.ifBlank { album.favName.ifBlank { "Без названия" } }
                    Text(title, style = MaterialTheme.typography.titleSmall)
                    Text(
                        Dates.filesCount(album.files) + " · " + Dates.humanSize(album.bytes) + " · " + stateText(album.expiresTs),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (live) {
                        Spacer(Modifier.height(4.dp))
                        // The raw url is shown only for live links, because expired ones no longer
                        // serve content.
                        Text(
                            album.url,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        if (live) {
                            TextButton(
                                onClick = {
                                    clipboard.setText(AnnotatedString(album.url))
                                    hint.value = "Ссылка скопирована."
                                },
                                enabled = !busy.value
                            ) { Text("Копировать") }
                            TextButton(
                                onClick = { confirmRevoke.value = album },
                                enabled = !busy.value
                            ) { Text("Отозвать") }
                        } else {
                            TextButton(
                                onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(album.url))) },
                                enabled = !busy.value
                            ) { Text("Открыть") }
                            TextButton(
                                onClick = { confirmAgain.value = album },
                                enabled = !busy.value
                            ) { Text("Опубликовать снова") }
                        }
                    }
                }
            }
        }
    }
}
