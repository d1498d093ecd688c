/*
 * MainActivity hosts the Compose UI and connects it to the system. In onCreate it builds AppState
 * and UpdateController and registers launchers; the media-permission and all-files launchers
 * re-check access when they return, and the consent launcher passes the result to Consent. The
 * update offer is Compose state: UpdateController sets it, and the UI clears it on dismiss or
 * accept. While the activity is visible, and only if prefs allow it, a Watcher reports disk
 * changes to AppState.
 */
package ru.daldevik.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.daldevik.app.files.Access
import ru.daldevik.app.files.Consent
import ru.daldevik.app.ui.AppState
import ru.daldevik.app.ui.DiskViewTheme
import ru.daldevik.app.update.UpdateController
import ru.daldevik.app.update.Updater
import ru.daldevik.app.watch.Watcher

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate. The launcher callbacks and onResume read it, so they rely on onCreate
     * having run first.
     */
    lateinit var state: AppState
    lateinit var updates: UpdateController
    /** Инкрементальный вотчер: работает только пока приложение открыто. */
    private var watcher: Watcher? = null

    // Запрос медиа-разрешений.
    val mediaPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { state.refreshAccess() }

    // Полный доступ к файлам: экран системных настроек.
    private val allFilesLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { state.refreshAccess() }

    // Системное согласие MediaStore: результат передаётся в Consent.
    private val consentLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        Consent.deliver(result.resultCode == android.app.Activity.RESULT_OK)
    }

    // Предложение обновления, показываемое в интерфейсе.
    private var updateOffer by mutableStateOf<Updater.Latest?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        state = AppState(applicationContext, lifecycleScope)
        // The callback stores the offer in updateOffer, so the Compose tree recomposes and shows
        // the offer.
        updates = UpdateController(this) { updateOffer = it }
        // Consent gets a way to launch the system MediaStore consent sender through this
        // activity's launcher. The result comes back through Consent.deliver as true only for
        // RESULT_OK.
        Consent.attach { intentSender ->
            consentLauncher.launch(IntentSenderRequest.Builder(intentSender).build())
        }
        enableEdgeToEdge()
        setContent {
            DiskViewTheme {
                AppRoot(
                    state = state,
                    onRequestMedia = { mediaPermLauncher.launch(Access.mediaPermissions()) },
                    onRequestAllFiles = { openAllFilesSettings() },
                    onAutoCheckUpdate = { updates.checkAndOffer() },
                    onCheckUpdate = { updates.checkAndOffer(true) },
                    updateOffer = updateOffer,
                    onUpdateDismiss = { updateOffer = null },
                    onUpdateAccept = {
                        val offer = updateOffer
                        updateOffer = null
                        if (offer != null) updates.start(offer)
                    },
                )
            }
        }
    }

    /**
     * This also runs right after the first onStart, so access is checked on first launch too.
     */
    override fun onResume() {
        super.onResume()
        // При возврате из системных настроек/шторки — пере-проверим доступ к файлам.
        state.refreshAccess()
    }

    /** Следим за изменениями диска, пока приложение на экране. */
    override fun onStart() {
        super.onStart()
        // When watching is disabled, watcher stays null and onStop does nothing.
        if (!state.prefs.watchEnabled) return
        val w = Watcher(applicationContext) { state.onExternalChange() }
        watcher = w
        // start runs on the IO dispatcher. A null root becomes an empty path.
        lifecycleScope.launch(Dispatchers.IO) {
            // Корень и режим берём из текущего состояния.
            w.start(state.root?.path.orEmpty(), state.mode)
        }
    }

    override fun onStop() {
        // Clearing the field makes the next onStart create a new Watcher.
        watcher?.stop()
        watcher = null
        super.onStop()
    }

    override fun onDestroy() {
        updates.release()
        Consent.detach()  // не держим лаунчер, привязанный к уничтоженной Activity
        super.onDestroy()
    }

    private fun openAllFilesSettings() {
        // If launching the all-files intent throws, the fallback intent is launched. That second
        // launch has no catch.
        try {
            allFilesLauncher.launch(Access.allFilesIntent(this))
        } catch (_: Exception) {
            allFilesLauncher.launch(Access.allFilesFallbackIntent())
        }
    }
}
