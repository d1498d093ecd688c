package ru.daldevik.app.ui

/**
 * Пустое действие для удаления.
 */
internal object DeleteNoOp : () -> Unit {
    /**
     * Singleton callback for callers needing a delete action with no effect.
     */
    override fun invoke() { /* ничего не делает */ }
}
