/*
 * Starts the web-share worker for the given rows when invoked; ConsentAction hands it to askLogin
 * after consent is saved.
 */
package ru.daldevik.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import ru.daldevik.app.Prefs
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.share.WebShareWorker

internal class StartSharingAction(
    private val context: Context,
    private val rows: List<FileRow>,
    private val favName: String,
    private val prefs: Prefs,
    private val title: MutableState<String>,
    private val shrink: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Passes only row ids; title, shrink and the Wi-Fi-only preference are read now, so edits
        // made before the click are included.
        WebShareWorker.start(
            context,
            rows.map { it.id },
            title.value,
            shrink.value,
            favName,
            prefs.webshareWifiOnly,
        )
    }
}
