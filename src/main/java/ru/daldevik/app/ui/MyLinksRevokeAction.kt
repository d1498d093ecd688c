/*
 * Runs a confirmed revoke. It clears the pending confirmation, marks the screen busy, calls
 * AppState.revokeLink, and its callback restores busy, reports the result and bumps tick.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState
import ru.daldevik.app.data.WebAlbum

internal class MyLinksRevokeAction(
    private val state: AppState,
    private val link: WebAlbum,
    private val confirmRevoke: MutableState<WebAlbum?>,
    private val busy: MutableState<Boolean>,
    private val hint: MutableState<String>,
    private val tick: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        confirmRevoke.value = null
        busy.value = true
        hint.value = "Отзываем…"
        state.revokeLink(link) { error ->
            busy.value = false
            hint.value = error ?: "Ссылка отозвана, файлы удалены с сервера."
            // Bump the counter so the list reloads
            tick.value = tick.value + 1
        }
    }
}
