package ru.daldevik.app.ui

/** Joins a pair as "first — second" for the rotate-failed dialog. */
internal object RotateFailedLabel : (Pair<String, String>) -> CharSequence {
    /**
     * Neither part is trimmed, so ("a.jpg", "I/O") gives "a.jpg — I/O".
     */
    override fun invoke(pair: Pair<String, String>) = pair.first + " — " + pair.second
}
