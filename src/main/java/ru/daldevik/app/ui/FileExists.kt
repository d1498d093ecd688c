/*
 * Function object that reports whether a file or directory exists at a path.
 */
package ru.daldevik.app.ui

import java.io.File

object FileExists : (String) -> Boolean {
    override fun invoke(path: String): Boolean {
        return File(path).exists()
    }
}
