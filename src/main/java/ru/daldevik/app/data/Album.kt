package ru.daldevik.app.data

/**
 * Пользовательский альбом. [count] — сколько записей в альбоме,
 * по умолчанию 0.
 */
data class Album(
    val id: Long,
    val name: String,
    val count: Int = 0,
)
