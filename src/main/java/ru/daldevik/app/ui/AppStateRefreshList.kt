/*
 * Lists Roots.volumes only in ALL_FILES mode or when media is true; otherwise returns an empty
 * list.
 */
package ru.daldevik.app.ui

import ru.daldevik.app.files.Mode
import ru.daldevik.app.scan.Root
import ru.daldevik.app.scan.Roots

suspend fun AppState.refreshList(newMode: Mode, media: Boolean): List<Root> = if (newMode == Mode.ALL_FILES || media) Roots.volumes(context) else emptyList()
