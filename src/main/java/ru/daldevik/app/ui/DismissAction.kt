/*
 * Resets ShareBus, then calls onDismiss; unlike StopSharingAction it leaves the worker running.
 */
package ru.daldevik.app.ui

import ru.daldevik.app.share.ShareBus

internal class DismissAction(
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        ShareBus.reset()
        onDismiss()
    }
}
