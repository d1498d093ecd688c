package ru.daldevik.app.ui

/**
 * Holds one fixed fraction; every invoke returns that same value. A null fraction (unknown
 * progress) is handled by the caller, which then shows an indeterminate bar.
 */
internal class FractionProvider(private val fraction: Float) : () -> Float {
    override fun invoke(): Float = fraction
}
