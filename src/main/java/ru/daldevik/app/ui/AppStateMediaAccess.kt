/*
 * Returns Access.hasMedia, checked against this AppState's context.
 */
package ru.daldevik.app.ui

import ru.daldevik.app.files.Access

suspend fun AppState.mediaAccess(): Boolean = Access.hasMedia(context)
