/*
 * Storage access level chosen by Access.mode and used to route deletions.
 */
package ru.daldevik.app.files

enum class Mode {
    ALL_FILES,
    MEDIA_ONLY,
}
