package ru.daldevik.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Создаёт NavStack и включает BackHandler: системная кнопка «Назад»
 * откатывается по стеку навигации.
 */
@Composable
fun rememberNavStack(initial: Screen = Screen.Home): NavStack {
    val stack = remember { NavStack(initial) }
    // Disabled at the root, so a back press there falls through to the default system handling.
    BackHandler(enabled = stack.entries.size > 1) { stack.pop() }
    return stack
}
