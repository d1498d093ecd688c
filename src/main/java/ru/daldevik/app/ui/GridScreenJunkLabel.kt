/*
 * Builds the junk menu item's text, ending with the chosen row count in parentheses.
 */
package ru.daldevik.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.daldevik.app.data.FileRow

@Composable
internal fun GridScreenJunkLabel(chosen: List<FileRow>) {
    Text("В мусор (${chosen.size})")
}
