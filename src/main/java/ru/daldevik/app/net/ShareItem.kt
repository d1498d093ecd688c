package ru.daldevik.app.net

import java.io.File

/**
 * origin takes path only at construction; copy(path = ...) keeps the old origin.
 */
data class ShareItem(
    val path: String,
    val size: Long,
    val kind: Int,
    val sha1: String = "",
    val name: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val shotTs: Long? = null,
    /** По умолчанию совпадает с [path]. */
    val origin: String = path,
) {
    /** [name], а если он пуст — имя файла из [path]. */
    val title get() = name.ifBlank { File(path).name }
}
