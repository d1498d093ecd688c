package ru.daldevik.app.index

/**
 * A place built from files with coordinates: its ident, label, file count
 * and tooltip text.
 */
data class Place(
    val ident: String,
    val label: String,
    val count: Int,
    val tooltip: String = "",
)
