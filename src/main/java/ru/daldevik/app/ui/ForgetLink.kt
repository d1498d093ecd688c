package ru.daldevik.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.daldevik.app.data.forgetWebAlbum

/**
 * Забыть веб-альбом по коду (в IO-диспатче), затем вызвать [after].
 */
internal suspend fun AppState.forgetLink(code: String, after: () -> Unit) {
    withContext(Dispatchers.IO) {
        db.forgetWebAlbum(code)
    }
    // Runs back on the caller's dispatcher after the IO write finishes.
    after()
}
