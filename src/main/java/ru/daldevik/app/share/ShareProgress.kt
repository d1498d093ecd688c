/*
 * Holds an immutable snapshot of a share operation: a phase string, byte counters, and result
 * fields for link, code or error. Its derived properties turn that snapshot into a running flag, a
 * short label and a progress fraction.
 */
package ru.daldevik.app.share

// Прогресс шаринга в байтах и фазах, без привязки к интерфейсу.
data class ShareProgress(
    val phase: String = IDLE,
    val done: Long = 0,
    val total: Long = 0,
    val note: String = "",
    val url: String = "",
    val code: String = "",
    val error: String = "",
    val needLogin: Boolean = false,
) {
    /**
     * Only the prepare and send phases count as running, while idle, done and failed all count as
     * stopped.
     */
    val running get() = phase == PREPARE || phase == SEND

    // Короткая подпись состояния; для неизвестной фазы пусто.
    val text: String
        get() = when (phase) {
            PREPARE -> note.ifBlank { "Готовим файлы…" }
            SEND -> "Отправляем: ${mb(done)}${mb(total)}"
            DONE -> "Ссылка готова"
            FAILED -> error
            else -> ""
        }

    /**
     * This is null outside the send phase or when total is zero, which avoids dividing by zero;
     * for example, done 512 and total 2048 give 0.25.
     */
    val fraction: Float?
        get() = if (phase == SEND && total > 0) done.toFloat() / total else null

    private fun mb(b: Long): String =
        if (b >= 1 shl 20) "".format(b / 1024.0 / 1024.0)
        else "".format(b / 1024)

    companion object {
        const val IDLE = "idle"
        const val PREPARE = "prepare"
        const val SEND = "send"
        const val DONE = "done"
        const val FAILED = "failed"
    }
}
