/*
 * Loads TreeData for path from tree, passing prefs.eventGapHours along.
 */
package ru.daldevik.app.ui

import ru.daldevik.app.index.TreeData

suspend fun AppState.loadTreeData(path: String): TreeData = tree.load(path, prefs.eventGapHours)
