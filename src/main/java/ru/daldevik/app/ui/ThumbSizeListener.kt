package ru.daldevik.app.ui

/**
 * Slider callback: truncates the [Float] value to [Int] and passes it to [onChange].
 */
internal class ThumbSizeListener(
    private val onChange: (Int) -> Unit,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // toInt rounds toward zero, so 119.9 gives 119, and NaN gives 0.
        onChange(value.toInt())
    }
}
