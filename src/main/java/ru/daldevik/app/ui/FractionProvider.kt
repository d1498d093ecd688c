package ru.daldevik.app.ui

/**
 * Holds one fixed fraction; every invoke returns that same value.
 */
internal class FractionProvider(private val fraction: Float) : () -> Float {
    override fun invoke(): Float = fraction
}
