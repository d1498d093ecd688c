package ru.daldevik.app.index

import android.graphics.Bitmap

/**
 * dHash (разностный хеш).
 * Сжимаем до 9×8, сравниваем по яркости соседние пиксели в строке.
 * 64-битный хеш: 1 = левый пиксель ярче правого. Совпавшие/близкие биты = визуально похожие кадры.
 */
object ImgHash {
    const val WIDTH = 9
    const val HEIGHT = 8

    /** 64-битный dHash или null, если кадр не удалось сжать. */
    fun of(source: Bitmap): Long? {
        val small: Bitmap = try {
            Bitmap.createScaledBitmap(source, WIDTH, HEIGHT, true)
        } catch (e: Exception) {
            return null
        } catch (e: OutOfMemoryError) {
            return null
        }
        val px = IntArray(WIDTH * HEIGHT)
        small.getPixels(px, 0, WIDTH, 0, 0, WIDTH, HEIGHT)
        // The scaler may return source itself when it is already 9×8, and recycling it would break
        // the caller's bitmap.
        if (small !== source) small.recycle()

        var hash = 0L
        var bit = 0
        for (y in 0 until HEIGHT) {
            // Eight pairs in each of eight rows fill exactly 64 bits.
            for (x in 0 until WIDTH - 1) {
                val l = gray(px[y * WIDTH + x])
                val r = gray(px[y * WIDTH + x + 1])
                if (l > r) hash = hash or (1L shl bit)
                bit++
            }
        }
        return hash
    }

    /** Яркость пикселя (целочисленно). */
    private fun gray(argb: Int): Int {
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        // Alpha is ignored. The weights sum to 1000, so white gives 255.
        return (299 * r + 587 * g + 114 * b) / 1000
    }
}
