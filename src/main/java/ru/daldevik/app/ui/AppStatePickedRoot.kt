/*
 * Picks a Root from list with pickRoot, given prefs.lastRoot and mode; result may be null.
 */
package ru.daldevik.app.ui

import ru.daldevik.app.files.Mode
import ru.daldevik.app.scan.Root

suspend fun AppState.pickedRoot(mode: Mode, list: List<Root>): Root? = pickRoot(prefs.lastRoot, mode, list)
