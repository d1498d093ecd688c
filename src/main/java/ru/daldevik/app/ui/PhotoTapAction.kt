/*
 * Adapts a no-argument tap callback to an Offset handler, ignoring the tap position.
 */
package ru.daldevik.app.ui

import androidx.compose.ui.geometry.Offset

internal class PhotoTapAction(
    private val onTap: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onTap()
    }
}
