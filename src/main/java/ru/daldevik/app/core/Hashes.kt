/*
 * Produces lowercase hex SHA-1 digests of UTF-8 text or of a file streamed in 1 MiB chunks, and
 * counts the bits that differ between two Long values.
 */
package ru.daldevik.app.core

import java.io.File
import java.security.MessageDigest

/** Хеши контента. */
object Hashes {
    private const val HEX = "0123456789abcdef"

    fun sha1(text: String): String {
        val bytes = MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8))
        return hex(bytes)
    }

    /** SHA-1 файла, читает потоком мегабайтными кусками. null — если отменили или ошибка. */
    fun sha1File(file: File, isCancelled: () -> Boolean = { false }): String? {
        return try {
            val md = MessageDigest.getInstance("SHA-1")
            val buf = ByteArray(1024 * 1024)
            file.inputStream().use { ins ->
                while (true) {
                    // Checked before every chunk, so a cancel stops hashing after at most one more
                    // read.
                    if (isCancelled()) return null
                    val n = ins.read(buf)
                    if (n <= 0) break
                    md.update(buf, 0, n)
                }
            }
            hex(md.digest())
        } catch (e: Exception) {
            // Open or read failures return null, the same result as cancellation.
            null
        }
    }

    fun hamming(a: Long, b: Long): Int = java.lang.Long.bitCount(a xor b)

    private fun hex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking undoes sign extension: byte -1 becomes 255, which is written as "ff".
            val v = b.toInt() and 0xff
            sb.append(HEX[v ushr 4]).append(HEX[v and 0xf])
        }
        return sb.toString()
    }
}
