package ru.daldevik.app.ui

import ru.daldevik.app.data.FavExport
import ru.daldevik.app.data.removeFiles
import ru.daldevik.app.files.Deleter

/**
 * Убрать удалённое из БД и обновить экспорт.
 */
internal fun AppState.removeDeleted(result: Deleter.Result) {
    db.removeFiles(result.removed)
    // Export follows the removal, so removed files drop out of it.
    FavExport.export(db, root?.path ?: "")
}
