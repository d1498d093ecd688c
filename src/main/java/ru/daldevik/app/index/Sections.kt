package ru.daldevik.app.index

import ru.daldevik.app.core.Kinds

/**
 * Section names of the tree and their file-kind mapping.
 */
object Sections {

    /**
     * Only PHOTO, VIDEO and OTHER map to a file kind. The inverse map needs each kind to be
     * unique, or a later section replaces an earlier one.
     */
    const val PHOTO = "photo"
    const val VIDEO = "video"
    const val CAMERA = "camera"
    const val SCREENS = "screens"
    const val DEVICES = "devices"
    const val ALBUMS = "albums"
    const val DUPS = "dups"
    const val JUNK = "junk"
    const val EVENTS = "events"
    /** Coordinate-clustered places (see [Places]). */
    const val PLACES = "places"
    const val OTHER = "other"

    /** section → kind. */
    val KIND_BY_SECTION: Map<String, Int> = mapOf(
        VIDEO to Kinds.VIDEO,
        PHOTO to Kinds.PHOTO,
        OTHER to Kinds.OTHER,
    )

    /** kind → section. */
    val SECTION_BY_KIND: Map<Int, String> = KIND_BY_SECTION.entries.associate { (section, kind) ->
        kind to section
    }
}
