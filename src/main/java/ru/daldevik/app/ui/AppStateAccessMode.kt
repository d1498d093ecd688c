/*
 * Suspending AppState extension that returns the current Mode from Access.mode().
 */
package ru.daldevik.app.ui

import ru.daldevik.app.files.Access
import ru.daldevik.app.files.Mode

suspend fun AppState.accessMode(): Mode = Access.mode()
