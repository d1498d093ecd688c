package ru.daldevik.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Выполняет block на Dispatchers.IO.
suspend fun AppState.io(block: suspend () -> Unit) = withContext(Dispatchers.IO) { block() }
