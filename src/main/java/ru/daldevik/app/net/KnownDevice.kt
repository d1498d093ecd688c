/*
 * Data class holding an install id, a name and an integer albums value; equality compares all
 * three.
 */
package ru.daldevik.app.net

data class KnownDevice(val installId: String, val name: String, val albums: Int)
