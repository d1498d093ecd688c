/*
 * Per-page zoom callback that copies a reported scale into shared state.
 */
package ru.daldevik.app.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState

internal class ViewerPageScaleListener(
    private val page: Int,
    private val pager: PagerState,
    private val scale: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(newScale: Float) {
        // Only the page currently shown in the pager updates the shared scale, so other pages
        // cannot overwrite it.
        if (page == pager.currentPage) {
            scale.floatValue = newScale
        }
    }
}
