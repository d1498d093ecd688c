/*
 * Delegates to FavExport.importIfEmpty with the database and the target root's path.
 */
package ru.daldevik.app.ui

import ru.daldevik.app.data.FavExport
import ru.daldevik.app.scan.Root

suspend fun AppState.rescanTask(target: Root) {
    FavExport.importIfEmpty(db, target.path)
}
