/*
 * Lists the navigation routes; Grid and Viewer carry a node id, Viewer also an index, and they
 * compare by value as data classes.
 */
package ru.daldevik.app.ui

/** Маршруты экранов. */
sealed interface Screen {
    data object Home : Screen
    data class Grid(val nodeId: String) : Screen
    data class Viewer(val nodeId: String, val index: Int) : Screen
    data object MyLinks : Screen
    data object About : Screen
    data object Organize : Screen
    data object Duplicates : Screen
    data object Settings : Screen
}
