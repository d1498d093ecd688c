package ru.daldevik.app.ui

/** Пустой обработчик для поворота. */
internal val rotateNoop: () -> Unit = {}
