package ru.daldevik.app.ui

import ru.daldevik.app.index.Dedup
import ru.daldevik.app.index.DedupRunner

/**
 * Поиск повторов в папке [path]: отмена по dupCancelled, прогресс уходит
 * в setDupProgress.
 */
internal fun AppState.runDedup(path: String): Dedup.Result =
    DedupRunner(context).run(
        path,
        { dupCancelled },
        // A cancelled run's late reports would bring the cleared progress back.
        { progress -> if (!dupCancelled) dupProgress = progress },
    )
