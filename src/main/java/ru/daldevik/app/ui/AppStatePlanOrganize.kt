/*
 * Resolves path to its db root, loads all its media, and plans Organizer moves with target and
 * rename.
 */
package ru.daldevik.app.ui

import ru.daldevik.app.data.allMedia
import ru.daldevik.app.data.getOrCreateRoot
import ru.daldevik.app.files.Organizer

suspend fun AppState.planOrganize(path: String, target: String, rename: Boolean): List<Organizer.Move> = Organizer.planMoves(db.allMedia(db.getOrCreateRoot(path)), target, rename)
