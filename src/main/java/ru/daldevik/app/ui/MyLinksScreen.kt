/*
 * Shows the user's web-shared albums with an account row for email login and logout, and dialogs
 * to revoke or republish an album. The list comes from state.webAlbums() inside produceState,
 * which is keyed on a tick counter, so any callback that increments tick triggers a fresh load.
 * The hint, busy, revoke-target and tick holders are passed as MutableState objects to
 * MyLinksLazyContent and MyLinksRevokeAction, so code outside this function can read and change
 * them. isLive and stateText turn an expiry timestamp in epoch seconds into a liveness check and a
 * status label.
 */
package ru.daldevik.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.daldevik.app.core.Dates
import ru.daldevik.app.data.WebAlbum

/**
 * Screen composable. It holds all of its UI state in remember slots, so that state lasts only
 * while the screen stays in composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyLinksScreen(state: AppState, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // Счётчик перезагрузки: каждое изменение заново запрашивает список ссылок.
    val tickState = remember { mutableStateOf(0) }
    // Any increment changes the produceState key below, which cancels the running load and starts
    // a new one.
    var tick by tickState

    // An empty or blank hint makes the header show the default explanation text. A non-blank hint
    // replaces that text with a status or error message.
    val hintState = remember { mutableStateOf("") }
    var hint by hintState
    // While true, the login/logout button is disabled, so a second logout cannot start before the
    // first callback clears it.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    // A non-null album opens the revoke dialog for that album. Setting it back to null closes the
    // dialog.
    val confirmRevokeState = remember { mutableStateOf<WebAlbum?>(null) }
    var confirmRevoke by confirmRevokeState
    // Same pattern as confirmRevoke, but for the republish dialog.
    val confirmAgainState = remember { mutableStateOf<WebAlbum?>(null) }
    var confirmAgain by confirmAgainState

    var confirmLogout by remember { mutableStateOf(false) }

    var login by remember { mutableStateOf(false) }

    // The email is read from prefs only once, because remember has no key. After that it changes
    // only through the login and logout callbacks.
    var email by remember { mutableStateOf(state.prefs.webshareEmail) }

    // The list starts out empty, so the empty-state text is shown until the first webAlbums() call
    // returns.
    val linksState = produceState(initialValue = emptyList<WebAlbum>(), tick) {
        value = state.webAlbums()
    }
    val links by linksState

    Scaffold(
        topBar = { TopAppBar(title = { Text("Мои ссылки") }, navigationIcon = { BackNavigationIcon(onBack) }) },
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(horizontal = 16.dp),
        ) {
            Text(
                hint.ifBlank {
                    "Ссылки, которыми вы поделились через интернет. Каждая живёт 7 дней, " +
                        "потом файлы удаляются с сервера, а набор остаётся здесь — его можно " +
                        "опубликовать заново, получится новая ссылка. Отзыв удаляет файлы сразу."
                },
                Modifier.padding(vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
            )

            // The account row shows the cached email, or a not-logged-in notice when the email is
            // blank.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (email.isBlank()) "Вход по почте не выполнен" else "Вошли: $email",
                    Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium,
                )
                // The same button opens the login sheet when no email is set, and the logout
                // confirmation otherwise.
                TextButton(
                    onClick = {
                        if (email.isBlank()) login = true else confirmLogout = true
                    },
                    enabled = !busy,
                ) { Text(if (email.isBlank()) "Войти" else "Выйти") }
            }
            HorizontalDivider()

            // This branch covers both a truly empty list and the time before the first load
            // finishes.
            if (links.isEmpty()) {
                EmptyState(
                    "Ссылок пока нет", "Выделите файлы в сетке и выберите «Поделиться через интернет…».",
                    Modifier.fillMaxSize(),
                )
            } else {
                LazyColumn(
                    Modifier.fillMaxSize().padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // MyLinksLazyContent returns an extension lambda, which is applied here to the
                    // LazyListScope receiver.
                    MyLinksLazyContent(linksState, busyState, clipboard, hintState, ctx,
                        confirmAgainState, state, confirmRevokeState, tickState)(this)
                }
            }
        }
    }

    // The click handler is built by MyLinksRevokeAction from the target album and the state
    // holders, so closing the dialog and reloading happen through those holders.
    confirmRevoke?.let { target ->
        AlertDialog(
            onDismissRequest = { confirmRevoke = null },
            confirmButton = {
                TextButton(
                    onClick = MyLinksRevokeAction(state, target, confirmRevokeState, busyState, hintState, tickState),
                ) { Text("Отозвать") }
            },
            dismissButton = { TextButton(onClick = { confirmRevoke = null }) { Text("Назад") } },
            title = { Text("Отозвать ссылку?") },
            text = {
                Text(
                    "Файлы будут удалены с сервера сразу — ссылка перестанет работать. " +
                        "Потом можно опубликовать набор снова.",
                )
            },
        )
    }

    confirmAgain?.let { target ->
        val live = isLive(target.expiresTs)
        AlertDialog(
            onDismissRequest = { confirmAgain = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmAgain = null
                    state.republishLink(target) {
                        hint = it.orEmpty()
                        tick++
                    }
                }) { Text("Опубликовать") }
            },
            dismissButton = { TextButton(onClick = { confirmAgain = null }) { Text("Назад") } },
            title = { Text("Выложить набор снова?") },
            text = {
                Text(
                    if (live) {
                        "Эта ссылка ещё действует. Новая публикация даст ДРУГОЙ адрес, а эта " +
                            "останется жить до конца своего срока."
                    } else {
                        "Выложим тот же набор ещё раз. Адрес будет другим: прежний уже разослан, " +
                            "и оживить его нельзя. Файлы, которых больше нет на диске, пропустим."
                    },
                )
            },
        )
    }

    // Logout confirmation dialog. busy stays true until the logout callback runs.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout = false
                    busy = true
                    state.logoutShare { error ->
                        hint = error ?: "Вы вышли из «$email». Публикация ссылок больше не работает"
                        // The hint above is built before this re-read, so the success message
                        // still names the account that was just logged out.
                        email = state.prefs.webshareEmail
                        busy = false
                    }
                }) { Text("Выйти") }
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text("Назад") } },
            title = { Text("Выйти из аккаунта?") },
            text = {
                Text(
                    "Выйти из «$email» на этом телефоне?\n\n" +
                        "Выложенные ссылки останутся — их видно в личном кабинете на сайте. " +
                        "Но отправлять новые до следующего входа будет нельзя.",
                )
            },
        )
    }

    if (login) {
        // The sheet's callback receives the new email. Incrementing tick then reloads the list for
        // the newly logged-in account.
        LoginSheet(state.prefs, onDismiss = { login = false }) {
            login = false
            email = it
            tick++
        }
    }
}

/**
 * expiresTs is in seconds and is compared with the current time truncated to whole seconds.
 * Example: expiresTs 1000 with the clock at 999_500 ms compares 1000 > 999, so the link is live. A
 * null timestamp is never live.
 */
internal fun isLive(expiresTs: Long?): Boolean =
    expiresTs != null && expiresTs > System.currentTimeMillis() / 1000

internal fun stateText(expiresTs: Long?): String =
    if (isLive(expiresTs)) {
        // The !! holds because isLive returns true only when expiresTs is non-null.
        val date = Dates.local(expiresTs!!)
        "опубликована до ${date.dayOfMonth} ${Dates.monthGen(date.monthValue)}"
    } else "не опубликовано"
