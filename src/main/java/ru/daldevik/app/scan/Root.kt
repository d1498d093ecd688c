package ru.daldevik.app.scan

import java.io.File

/**
 * Корень хранилища или папка на нём.
 */
data class Root(
    val path: String,       // абсолютный путь корня/папки
    val title: String,      // «Внутренняя память» / «Съёмный носитель» / имя папки
    val removable: Boolean,
    val volume: String,     // MediaStore volume name, напр. "external_primary" / "E4EF-D481"
) { val file: File get() = File(path) }
