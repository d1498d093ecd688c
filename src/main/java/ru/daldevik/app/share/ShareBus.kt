package ru.daldevik.app.share

import kotlinx.coroutines.flow.MutableStateFlow

// Глобальное состояние шаринга: его может читать любой экран, пока идёт отправка.
object ShareBus {
    val state = MutableStateFlow(ShareProgress())

    fun publish(progress: ShareProgress) { state.value = progress }

    fun reset() { state.value = ShareProgress() }
}
