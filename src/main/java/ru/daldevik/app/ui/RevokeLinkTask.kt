/*
 * Revokes a web link on the IO dispatcher and passes after null on success, or an error text on
 * failure.
 */
package ru.daldevik.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.daldevik.app.data.WebAlbum
import ru.daldevik.app.data.forgetWebAlbum
import ru.daldevik.app.net.ShareError

/** Запись забываем только после успешного снятия ссылки; иначе отдаём текст ошибки. */
suspend fun AppState.revokeLinkTask(link: WebAlbum, after: (String?) -> Unit) {
    val error = withContext(Dispatchers.IO) {
        try {
            api().revoke(link.code, link.adminKey)
            db.forgetWebAlbum(link.code)
            // If forgetWebAlbum throws after a successful revoke, after also receives an error
            // text.
            null
        } catch (e: ShareError) {
            "Не получилось: ${e.message}"
        } catch (e: Exception) {
            "Не получилось: ${e.message}"
        }
    }
    after(error)
}
