package ru.daldevik.app.ui

/**
 * Returns the fraction fixed at construction; null is passed through as is.
 */
internal class FractionProvider(
    private val fraction: Float?,
) : () -> Float? {
    override fun invoke(): Float? {
        return fraction
    }
}
