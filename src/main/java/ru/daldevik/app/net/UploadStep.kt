/*
 * Data class grouping a file id, sha1, name, size and offset; every field is required, with no
 * defaults.
 */
package ru.daldevik.app.net

data class UploadStep(
    val fileId: Long,
    val sha1: String,
    val name: String,
    val size: Long,
    val offset: Long,
)
