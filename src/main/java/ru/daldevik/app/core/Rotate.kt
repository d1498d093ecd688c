package ru.daldevik.app.core

/**
 * Поворот JPEG на 90° вправо без перекодирования: меняется только EXIF-тег
 * ориентации. Если EXIF в снимке нет вовсе, вставляется свой сегment APP1 с одним
 * этим тегом.
 *
 * Не JPEG или EXIF без тега ориентации отдаём как [Error].
 */
object Rotate {

    /** Снимок нельзя повернуть без потерь. */
    class Error(message: String) : RuntimeException(message)

    private const val TAG_ORIENTATION = 0x0112
    private const val TYPE_SHORT = 3

    private val JPEG_SUFFIXES = listOf(".jpg", ".jpeg", ".jpe")

    /** Следующая ориентация при повороте на 90° по часовой. */
    private val NEXT_RIGHT = mapOf(1 to 6, 6 to 3, 3 to 8, 8 to 1, 2 to 7, 7 to 4, 4 to 5, 5 to 2)

    /**
     * `true`, если расширение файла похоже на JPEG. Расширение может обмануть, сами
     * байты проверяет [rotateRight].
     */
    fun looksRotatable(path: String): Boolean {
        // The match ignores case, so IMG.JPG passes.
        val p = path.lowercase()
        return JPEG_SUFFIXES.any { p.endsWith(it) }
    }

    /** Следующая ориентация от [value] по часовой (нет такой - как от 1). */
    fun nextRight(value: Int): Int = NEXT_RIGHT[value] ?: 6

    /**
     * Возвращает JPEG с повёрнутой на 90° вправо ориентацией. Пиксельные данные
     * не трогаем.
     */
    fun rotateRight(data: ByteArray): ByteArray {
        val found = findOrientation(data)
        if (found != null) {
            val (where, current) = found
            // An unknown value is read as 1 in inTiff, so it turns into 6.
            val next = nextRight(current)
            // The new value must be written in the byte order of its own TIFF block. In an MM
            // block, value 6 is stored as 00 06.
            val little = orderAt(data, where)
            // На месте: ни новый сегмент, ни перестановка чужих тегов не нужны.
            return data.copyOf().also { putShort(it, where, next, little) }
        }
        // Тега нет - выясняем почему.
        if (data.size < 2 || data[0] != 0xFF.toByte() || data[1] != 0xD8.toByte()) {
            throw Error("повернуть без потерь можно только JPEG")
        }
        // We refuse here rather than add a second EXIF segment next to the existing one.
        if (hasExif(data)) throw Error("в снимке есть данные съёмки, но нет метки поворота")
        // EXIF нет вовсе - вставляем свой сегмент с тегом ориентации.
        return withOrientation(data, nextRight(1))
    }

    /**
     * Позиция значения тега ориентации в первом найденном блоке EXIF вместе с
     * текущим значением, либо `null`, когда тега нет: не тот тип, оборванная
     * цепочка сегментов или файл вовсе не JPEG.
     */
    fun findOrientation(data: ByteArray): Pair<Int, Int>? {
        segments(data) { marker, body, length ->
            if (marker == 0xE1 && startsWithExif(data, body)) {
                // Skip the 6-byte EXIF header; TIFF offsets count from here.
                val tiff = body + 6
                // Because segments is inline, this return leaves findOrientation itself, so the
                // search stops at the first EXIF block that has the tag.
                inTiff(data, tiff, length - 6)?.let { return it }
            }
        }
        return null
    }

    /** `true`, если в JPEG есть сегмент APP1 с данными EXIF. */
    fun hasExif(data: ByteArray): Boolean {
        var found = false
        segments(data) { marker, body, _ ->
            if (marker == 0xE1 && startsWithExif(data, body)) found = true
        }
        return found
    }

    /**
     * Идёт по сегментам JPEG до начала сжатых данных и передаёт в [body] маркер,
     * начало и длину содержимого каждого сегмента.
     */
    private inline fun segments(
        data: ByteArray, body: (marker: Int, at: Int, length: Int) -> Unit,
    ) {
        if (data.size < 4 || data[0] != 0xFF.toByte() || data[1] != 0xD8.toByte()) return
        var offset = 2
        // Each segment header needs 4 bytes: the marker pair and the length.
        while (offset + 4 <= data.size) {
            if (data[offset] != 0xFF.toByte()) return
            val marker = data[offset + 1].toInt() and 0xFF
            // These markers have no length field, so only the two marker bytes are skipped.
            if (marker == 0xD8 || marker in 0xD0..0xD7 || marker == 0x01) {
                offset += 2
                continue
            }
            if (marker == 0xDA) return // начались сжатые данные - дальше заголовков нет
            val length = ((data[offset + 2].toInt() and 0xFF) shl 8) or (data[offset + 3].toInt() and 0xFF)
            // Длина сегмента - сюда входят два байта самой длины.
            if (length < 2 || offset + 2 + length > data.size) return
            body(marker, offset + 4, length - 2)
            offset += 2 + length
        }
    }

    private fun startsWithExif(data: ByteArray, at: Int): Boolean {
        if (at + 6 > data.size) return false
        return data[at] == 0x45.toByte() && data[at + 1] == 0x78.toByte() &&
            data[at + 2] == 0x69.toByte() && data[at + 3] == 0x66.toByte() &&
            data[at + 4] == 0.toByte() && data[at + 5] == 0.toByte()
    }

    /** Ищем тег ориентации в TIFF-блоке `[base, base+length)`. */
    private fun inTiff(data: ByteArray, base: Int, length: Int): Pair<Int, Int>? {
        // The 8 bytes are the byte-order mark, 42 and the IFD0 offset.
        if (length < 8 || base + 8 > data.size) return null
        val little = when {
            data[base] == 0x49.toByte() && data[base + 1] == 0x49.toByte() -> true
            data[base] == 0x4D.toByte() && data[base + 1] == 0x4D.toByte() -> false
            else -> return null // неизвестный порядок байт
        }
        var ifd = readInt(data, base + 4, little)
        // The IFD offset counts from base. An offset with the high bit set reads as negative and
        // is rejected, so the two count bytes always lie inside the block.
        if (ifd < 0 || ifd + 2 > length) return null
        val count = readShort(data, base + ifd, little)
        for (i in 0 until count) {
            val entry = ifd + 2 + i * 12
            // Each IFD entry is 12 bytes: tag 2, type 2, count 4, value 4. With ifd 8, entry 0
            // starts at 10 and its value at base + 18.
            if (entry + 12 > length) return null
            val at = base + entry
            val tag = readShort(data, at, little)
            val type = readShort(data, at + 2, little)
            if (tag == TAG_ORIENTATION && type == TYPE_SHORT) {
                // Значащий SHORT лежит в первых двух байтах поля значения.
                val valueAt = at + 8
                val current = readShort(data, valueAt, little)
                // Неизвестное значение считаем обычной ориентацией (1).
                return valueAt to if (NEXT_RIGHT.containsKey(current)) current else 1
            }
        }
        return null
    }

    /**
     * Собирает сегмент APP1 «Exif» с единственным тегом ориентации (TIFF
     * little-endian) и вставляет его сразу после SOI или после APP0.
     */
    private fun withOrientation(data: ByteArray, value: Int): ByteArray {
        // 26 TIFF bytes: 8 header + 2 entry count + 12 entry + 4 next-IFD offset.
        val exif = ByteArray(6 + 26).apply {
            var at = 0
            "Exif".forEach { this[at++] = it.code.toByte() }
            this[at++] = 0
            this[at++] = 0
            putShort(this, at, 0x4949, true) // II - байтовый порядок TIFF
            putShort(this, at + 2, 42, true)
            putInt(this, at + 4, 8, true)    // IFD0 сразу за заголовком TIFF
            putShort(this, at + 8, 1, true)
            putShort(this, at + 10, TAG_ORIENTATION, true)
            putShort(this, at + 12, TYPE_SHORT, true)
            putInt(this, at + 14, 1, true)
            putShort(this, at + 18, value, true)
            // Хвост поля значения и ссылка на следующий IFD - нулями.
            putShort(this, at + 20, 0, true)
            putInt(this, at + 22, 0, true)
            // at stays 6 after the header because later writes use offsets from it. This check
            // guards the layout against miscounted offsets.
            check(at == 6 && at + 26 == size)
        }
        val segment = ByteArray(4 + exif.size).apply {
            this[0] = 0xFF.toByte()
            this[1] = 0xE1.toByte()
            // 2 + 32 = 34.
            putShort(this, 2, 2 + exif.size, false) // длина - без двух байтов самого маркера
            exif.copyInto(this, 4)
        }
        // Сразу после SOI или после APP0: внутрь чужих сегментов не лезем.
        var at = 2
        if (data.size >= 6 && data[2] == 0xFF.toByte() && data[3] == 0xE0.toByte()) {
            // The APP0 length counts its own two bytes but not the marker, so a length of 16 ends
            // the segment at 4 + 16 = 20.
            val appEnd = 4 + (((data[4].toInt() and 0xFF) shl 8) or (data[5].toInt() and 0xFF))
            // If the APP0 length runs past the data, the segment goes right after SOI.
            if (appEnd <= data.size) at = appEnd
        }
        return ByteArray(data.size + segment.size).also { out ->
            data.copyInto(out, 0, 0, at)
            segment.copyInto(out, at)
            data.copyInto(out, at + segment.size, at)
        }
    }

    /**
     * Порядок байтов TIFF-блока, в котором лежит [where]: ищем ближайший заголовок
     * «Exif» не ближе 8 байтов перед полем и смотрим на маркер II/MM за ним.
     */
    private fun orderAt(data: ByteArray, where: Int): Boolean {
        for (back in where - 8 downTo 0) {
            if (startsWithExif(data, back)) {
                return data[back + 6] == 0x49.toByte() // II
            }
        }
        // Without a header in front, little-endian is assumed.
        return true
    }

    private fun readShort(data: ByteArray, at: Int, little: Boolean): Int {
        // A -1 on short data never matches a tag and gives an empty entry loop.
        if (at + 2 > data.size) return -1
        val a = data[at].toInt() and 0xFF
        val b = data[at + 1].toInt() and 0xFF
        return if (little) a or (b shl 8) else (a shl 8) or b
    }

    private fun readInt(data: ByteArray, at: Int, little: Boolean): Int {
        if (at + 4 > data.size) return -1
        var result = 0
        val bytes = (0 until 4).map { data[at + it].toInt() and 0xFF }
        // Bytes are assembled most significant first, so II 08 00 00 00 gives 8.
        for (b in if (little) bytes.reversed() else bytes) result = (result shl 8) or b
        return result
    }

    private fun putShort(data: ByteArray, at: Int, value: Int, little: Boolean) {
        // Only the low 16 bits are stored.
        val hi = ((value ushr 8) and 0xFF).toByte()
        val lo = (value and 0xFF).toByte()
        if (little) {
            data[at] = lo
            data[at + 1] = hi
        } else {
            data[at] = hi
            data[at + 1] = lo
        }
    }

    private fun putInt(data: ByteArray, at: Int, value: Int, little: Boolean) {
        for (i in 0 until 4) {
            val shift = if (little) 8 * i else 8 * (3 - i)
            data[at + i] = ((value ushr shift) and 0xFF).toByte()
        }
    }
}
