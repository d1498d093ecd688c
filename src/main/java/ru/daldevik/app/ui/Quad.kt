package ru.daldevik.app.ui

/**
 * Holds the title, hint and action label, plus the callback run for that action.
 */
private data class Quad(val title: String, val hint: String, val action: String, val onAction: () -> Unit)
