/*
 * Stops the background worker, then clears shared progress, then lets the caller close its UI.
 */
package ru.daldevik.app.ui

import android.content.Context

import ru.daldevik.app.share.ShareBus
import ru.daldevik.app.share.WebShareWorker

/** Останавливает шару и сбрасывает прогресс. */
internal class StopSharingAction(
    private val context: Context,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Stopping comes first so the reset state is not refilled by a worker that is still
        // running.
        WebShareWorker.stop(context)
        ShareBus.reset()
        onDismiss()
    }
}
