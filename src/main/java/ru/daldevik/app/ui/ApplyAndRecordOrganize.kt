package ru.daldevik.app.ui

import ru.daldevik.app.data.FavExport
import ru.daldevik.app.data.getOrCreateRoot
import ru.daldevik.app.data.recordOrganize
import ru.daldevik.app.files.Organizer

/**
 * Применяет подготовленный список перемещений раскладки. Если что-то
 * перенесено — записывает раскладку в БД для корня [root], убирает
 * пустые папки под [root] и обновляет экспорт.
 */
internal fun AppState.applyAndRecordOrganize(
    pending: List<Organizer.Move>, root: String, scheme: String,
): Organizer.Applied {
    val applied = Organizer.apply(context, pending) { done, total, name ->
        organizeBusy = "Раскладываем… $done из $total: $name"
    }
    // With no completed moves, no root row is created and nothing is pruned or exported.
    if (applied.done.isNotEmpty()) {
        val rootId = db.getOrCreateRoot(root)
        db.recordOrganize(rootId, scheme,
            applied.done.map { it.src to it.dst })
        Organizer.pruneEmptyDirs(root)
        // Export runs last, so it reflects the recorded moves and pruned folders.
        FavExport.export(db, root)
    }
    return applied
}
