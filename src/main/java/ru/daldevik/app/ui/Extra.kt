package ru.daldevik.app.ui

/**
 * Дополнительные данные для UI: где это, живо ли, метка мусора.
 */
internal data class Extra(
    val place: String = "",
    val exists: Boolean = true,  // есть ли сейчас на диске
    val junkMark: Int? = null
)
