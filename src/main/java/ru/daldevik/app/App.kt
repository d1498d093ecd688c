package ru.daldevik.app

import android.app.Application
import java.io.File
import kotlin.concurrent.thread

/**
 * Старт процесса: всё, что касается хранилища (очистка копий для шаринга, Prefs),
 * выполняется на фоновом потоке.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        enableStrictModeInDebug()
        thread(name = "diskview-startup") {
            // Удаляем оставшиеся копии файлов, подготовленные для шаринга.
            sweepShareCopies()
            // Поднимаем Prefs заранее, чтобы первый экран не ждал их инициализации.
            Prefs(this)
        }
    }

    private fun sweepShareCopies() {
        // Failures are ignored: deleteRecursively returns false on partial failure, and an
        // exception thrown on this startup thread would otherwise crash the process.
        try { File(cacheDir, "share").deleteRecursively() } catch (_: Exception) {}
    }

    /** Заготовка под StrictMode для отладки; сейчас ничего не включает. */
    private fun enableStrictModeInDebug() {}
}
