package ru.daldevik.app.index

/**
 * Плоская строка дерева. [label] — `"Заголовок  (N)"` при неотрицательном числе,
 * либо `"Заголовок  (подсказка)"`, если задана подсказка.
 */
data class TreeRow(
    val key: NodeKey,
    val title: String,
    /** Число в скобках; `null` или отрицательное → показать [hint]. */
    val count: Int?,
    val hint: String = "",
    val depth: Int = 0, // уровень вложенности
    val icon: TreeIcon = TreeIcon.NONE,
    val hasChildren: Boolean = false,
) {
    /**
     * A count of 0 still shows "(0)". A null or negative count with an empty hint shows the bare
     * title. For example, title "A" with count 3 gives "A  (3)".
     */
    val label: String get() = when {
        count != null && count >= 0 -> "$title  ($count)"
        hint.isNotEmpty() -> "$title  ($hint)"
        else -> title
    }
}
