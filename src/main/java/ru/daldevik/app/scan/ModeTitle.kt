/*
 * Maps Mode.ALL_FILES and Mode.MEDIA_ONLY to Russian labels for display.
 */
package ru.daldevik.app.scan

import ru.daldevik.app.files.Mode

val Mode.title get() = when (this) {
    Mode.ALL_FILES -> "все файлы"
    Mode.MEDIA_ONLY -> "фото и видео"
}
