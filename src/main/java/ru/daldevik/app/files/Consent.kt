/*
 * Lets a suspending caller wait on a UI-owned launcher: attach supplies the launcher, ask fires an
 * IntentSender and suspends until deliver reports the answer, and detach or a newer ask resolves
 * any waiting call as refused.
 */
package ru.daldevik.app.files

import android.content.IntentSender
import kotlinx.coroutines.CompletableDeferred

object Consent {
    private var launcher: ((IntentSender) -> Unit)? = null
    private var pending: CompletableDeferred<Boolean>? = null

    fun attach(launch: (IntentSender) -> Unit) {
        launcher = launch
    }

    fun detach() {
        launcher = null
        pending?.complete(false)
        pending = null
    }

    suspend fun ask(sender: IntentSender): Boolean {
        val l = launcher ?: return false
        pending?.complete(false)
        val d = CompletableDeferred<Boolean>()
        pending = d
        l(sender)
        return d.await()
    }

    fun deliver(granted: Boolean) {
        pending?.complete(granted)
        pending = null
    }
}
