package ru.daldevik.app.ui

import ru.daldevik.app.data.touchFile
import ru.daldevik.app.files.Rotator

/** Записывает в БД новые mtime и размер повёрнутых файлов. */
internal class RotateTouchFiles(
    private val result: Rotator.Result,
    private val state: AppState,
) {
    fun run() {
        // Only files listed in turned are updated; others keep their stored mtime and size.
        result.turned.forEach { state.db.touchFile(it.row.path, it.mtime, it.size) }
    }
}
