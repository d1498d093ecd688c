/*
 * Draws the home top bar's overflow button and the dropdown menu it opens. Whether the menu is
 * shown is held in the caller-owned mainMenu flag, which the button handler, the dismiss handler
 * and every item handler receive. The item list is rebuilt on each composition from scan progress
 * and Access.canAskAllFiles.
 */
package ru.daldevik.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.daldevik.app.files.Access
import ru.daldevik.app.scan.ScanProgress

/** Меню главной: настройки, о защите, прочее. */
@Composable
internal fun RowScope.HomeTopBarActions(
    onOrganize: () -> Unit,
    onFindDuplicates: () -> Unit,
    onMyLinks: () -> Unit,
    onSettings: () -> Unit,
    onAbout: () -> Unit,
    scan: State<ScanProgress>,
    state: AppState,
    mainMenu: MutableState<Boolean>,
) {
    IconButton(onClick = OpenMainMenu(mainMenu)) {
        Icon(Icons.Default.MoreVert, contentDescription = "Меню")
    }
    DropdownMenu(
        expanded = mainMenu.value,
        onDismissRequest = CloseMainMenu(mainMenu),
    ) {
        // Reading scan.value here ties this composition to scan progress, so the first item
        // switches between Stop and Refresh as soon as running changes.
        if (scan.value.running) {
            DropdownMenuItem(
                text = { Text("Остановить") },
                onClick = StopScanAndClose(state, mainMenu),
            )
        } else {
            DropdownMenuItem(
                text = { Text("Обновить") },
                onClick = RescanAndClose(state, mainMenu),
            )
        }
        // When canAskAllFiles is false, the Organize item is left out entirely rather than shown
        // disabled.
        if (Access.canAskAllFiles) {
            DropdownMenuItem(
                text = { Text("Организовать") },
                onClick = OrganizeAndClose(mainMenu, onOrganize),
            )
        }
        DropdownMenuItem(
            text = { Text("Найти копии") },
            onClick = FindDuplicatesAndClose(mainMenu, onFindDuplicates),
        )
        DropdownMenuItem(
            text = { Text("Мои ссылки") },
            onClick = MyLinksAndClose(mainMenu, onMyLinks),
        )
        // Separates the scan and file actions above from the settings and about entries below.
        HorizontalDivider()
        DropdownMenuItem(
            text = { Text("Настройки") },
            onClick = SettingsAndClose(mainMenu, onSettings),
        )
        DropdownMenuItem(
            text = { Text("О защите") },
            onClick = AboutAndClose(mainMenu, onAbout),
        )
    }
}
