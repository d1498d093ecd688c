package ru.daldevik.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset

// Double tap switches between 1x and 2x zoom and recenters the photo.
internal class PhotoZoomToggle(
    private val onScale: (Float) -> Unit,
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Scales up to 1.01 count as unzoomed, so 1.005 goes to 2x and 1.5 back to 1x.
        scale.floatValue = if (scale.floatValue > 1.01f) 1f else 2f
        offsetX.floatValue = 0f
        offsetY.floatValue = 0f
        onScale(scale.floatValue)
    }
}
