/*
 * Turns a tree-node key into one delimited string and parses it back, and reads the numeric album
 * id from album keys.
 */
package ru.daldevik.app.index

/** Key of one tree node, encoded as fields joined by '\u001E'. */
data class NodeKey(
    val section: String,
    val year: Int? = null,
    val month: Int? = null,
    val ident: String = "",
) {
    /**
     * A null year or month becomes an empty field, so there are always four fields;
     * NodeKey("photo", 2021) gives photo, 2021 and two empty fields.
     */
    fun encode(): String =
        listOf(section, year?.toString().orEmpty(), month?.toString().orEmpty(), ident)
            .joinToString("\u001E")

    companion object {
        fun decode(text: String): NodeKey {
            // Missing fields fall back to PHOTO or an empty ident, and an empty or non-numeric
            // year or month decodes to null.
            val p = text.split('\u001E')
            return NodeKey(
                section = p.getOrElse(0) { Sections.PHOTO },
                year = p.getOrNull(1)?.toIntOrNull(),
                month = p.getOrNull(2)?.toIntOrNull(),
                ident = p.getOrElse(3) { "" },
            )
        }
    }

    val albumId: Long
        get() {
            // 0 means either a key outside ALBUMS or an ident that is not a number.
            if (section != Sections.ALBUMS) return 0L
            return ident.toLongOrNull() ?: 0L
        }
}
