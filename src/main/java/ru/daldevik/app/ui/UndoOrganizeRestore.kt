package ru.daldevik.app.ui

import ru.daldevik.app.data.FavExport
import ru.daldevik.app.data.OrganizeBatch
import ru.daldevik.app.data.deleteOrganizeBatch
import ru.daldevik.app.data.moveFile
import ru.daldevik.app.data.organizeMoves
import ru.daldevik.app.files.Organizer

/**
 * Отменяет раскладку пакета: возвращает файлы на прежние места, переписывает пути в БД
 * и удаляет пакет. Возвращает число восстановленных файлов.
 */
internal class UndoOrganizeRestore(
    private val state: AppState,
    private val batch: OrganizeBatch,
    private val path: String,
) {
    fun run(): Int {
        val moves = state.db.organizeMoves(batch.id)
        // Files are moved back on disk first; only those that went back are rewritten.
        val (back) = Organizer.undo(state.context, moves)
        state.db.transaction {
            // Each returned file goes from its organized path to where it now lies (its old path,
            // or a free name beside it), with all rewrites in one transaction.
            back.forEach { (to, target) -> state.db.moveFile(to, target) }
        }
        // The batch is deleted only after its moves have been read and applied.
        state.db.deleteOrganizeBatch(batch.id)
        FavExport.export(state.db, path)
        return back.size
    }
}
