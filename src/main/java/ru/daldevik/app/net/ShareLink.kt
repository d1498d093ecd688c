/*
 * Data class for a share link; adminKey, expiresTs, files and bytes fall back to empty, null or
 * zero when omitted.
 */
package ru.daldevik.app.net

data class ShareLink(
    val code: String,
    val url: String,
    val adminKey: String = "",
    val expiresTs: Long? = null,
    val files: Int = 0,
    val bytes: Long = 0,
)
