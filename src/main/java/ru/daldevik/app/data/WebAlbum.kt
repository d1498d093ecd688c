package ru.daldevik.app.data

/** Публичный фото-альбом — ссылка, ключ управления и срок жизни. */
data class WebAlbum(
    val code: String,
    val adminKey: String,
    val url: String,
    val title: String,
    val favName: String,
    val createdTs: Long,
    val expiresTs: Long?,
    val files: Int,
    val bytes: Long,
)
