package ru.daldevik.app.index

/** Какой значок показать рядом с пунктом дерева. */
enum class TreeIcon {
    /**
     * NONE is the TreeRow default and shows no icon.
     */
    STAR, FILM, PHOTO, FILE, EVENT, PLACE, DEVICE, CAMERA, SCREENSHOT, JUNK, DUPLICATE, NONE
}
