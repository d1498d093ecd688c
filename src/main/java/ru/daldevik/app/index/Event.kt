package ru.daldevik.app.index

/** Метаданные события. */
data class Event(val ident: String, val label: String, val count: Int, val tooltip: String = "")
