/*
 * Saves web-share consent, then wraps StartSharingAction as the callback handed to askLogin, so
 * sharing starts only if askLogin invokes it.
 */
package ru.daldevik.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import ru.daldevik.app.Prefs
import ru.daldevik.app.data.FileRow

internal class ConsentAction(
    private val prefs: Prefs,
    private val askLogin: (() -> Unit) -> Unit,
    private val context: Context,
    private val rows: List<FileRow>,
    private val favName: String,
    private val title: MutableState<String>,
    private val shrink: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Set before askLogin, so consent is stored whether or not the callback ever runs.
        prefs.webshareConsent = true
        askLogin(
            StartSharingAction(
                context, rows, favName, prefs, title, shrink,
            )
        )
    }
}
