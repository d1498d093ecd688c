/*
 * Stateless singleton handler for callers that need a () -> Unit yet nothing to do.
 */
package ru.daldevik.app.ui

internal object EmptyAction : () -> Unit {
    override fun invoke() {
    }
}
