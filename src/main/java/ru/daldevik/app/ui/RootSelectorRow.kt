/*
 * Renders the clickable title row that shows the current root and a dropdown for picking another.
 * Two shared boolean states drive it: rootMenu controls whether the dropdown is expanded, and
 * picker is raised by the last item to ask for a folder chooser. Every item closes the dropdown
 * first, then opens a volume or recent path through AppState, or sets picker.
 */
package ru.daldevik.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.daldevik.app.scan.Root

@Composable
internal fun RootSelectorRow(
    root: Root?,
    state: AppState,
    rootMenu: MutableState<Boolean>,
    picker: MutableState<Boolean>,
) {
    // Tapping anywhere in the row opens the dropdown; closing is left to dismissal and item
    // clicks.
    Row(
        modifier = Modifier
            .clickable(
                onClickLabel = "Выбрать корень",
                onClick = { rootMenu.value = true },
            )
            .padding(end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With fill = false the column may shrink, so long titles ellipsize while the arrow icon
        // stays visible.
        Column(modifier = Modifier.weight(1f, fill = false)) {
            // Without a selected root the app name is shown as the title.
            Text(
                text = root?.title ?: "ДискВью",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Полный путь — под названием.
            // Показываем только когда корень выбран: до выбора title уже «ДискВью».
            if (root != null) {
                Text(
                    text = root.path,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Icon(Icons.Default.ArrowDropDown, contentDescription = "Выбрать корень")
    }
    // Dismissing the menu clears rootMenu, the same as choosing an item.
    DropdownMenu(
        expanded = rootMenu.value,
        onDismissRequest = { rootMenu.value = false },
    ) {
        RootMenuItems(state = state, rootMenu = rootMenu, picker = picker)
    }
}

/** Пункты выбора корня: тома, недавние папки и выбор любой папки. */
@Composable
internal fun RootMenuItems(
    state: AppState,
    rootMenu: MutableState<Boolean>,
    picker: MutableState<Boolean>,
) {
    // Volumes are listed first. Recent paths exactly equal to a volume's path are then skipped, so
    // such a folder appears only once.
    state.volumes.forEach { v ->
        DropdownMenuItem(
            text = { Text(v.title) },
            onClick = { rootMenu.value = false; state.openRoot(v) },
        )
    }
    // Недавние папки, кроме самих томов — те уже в списке выше.
    state.prefs.recentRoots.filter { p -> state.volumes.none { it.path == p } }.forEach { p ->
        DropdownMenuItem(
            text = { Text(p, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            onClick = { rootMenu.value = false; state.openPath(p) },
        )
    }
    // This item is always last, so the menu is never empty; it only sets picker and opens nothing
    // itself.
    DropdownMenuItem(
        text = { Text("Выбрать папку…") },
        onClick = { rootMenu.value = false; picker.value = true },
    )
}
