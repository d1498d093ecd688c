/*
 * Immutable record of one organize batch, with its target and moved count.
 */
package ru.daldevik.app.data

data class OrganizeBatch(
    val id: Long,
    val ts: Long,
    val target: String,
    val moved: Int,
)
