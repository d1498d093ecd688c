/*
 * Sets the junk mark to the verdict for each row's path, then reruns the favorites export for the
 * root path, which is empty when no root is set.
 */
package ru.daldevik.app.ui

import ru.daldevik.app.data.FavExport
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.data.setJunkMarks

internal class SetJunkExport(
    private val state: AppState,
    private val rows: List<FileRow>,
    private val verdict: Boolean,
) {
    fun run() {
        state.db.setJunkMarks(rows.map { it.path }, verdict)
        FavExport.export(state.db, state.root?.path.orEmpty())
    }
}
