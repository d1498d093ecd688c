/*
 * Callback that hides the overlay menu and then opens the given file row through Opening with the
 * supplied context.
 */
package ru.daldevik.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import ru.daldevik.app.data.FileRow
import ru.daldevik.app.files.Opening

internal class OverlayOpen(
    private val context: Context,
    private val row: FileRow,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        Opening.open(context, row)
    }
}
