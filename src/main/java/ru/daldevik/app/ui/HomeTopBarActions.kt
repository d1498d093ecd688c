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
    // The open flag lives in mainMenu, which the caller owns; every item below clears it after
    // running its action.
    IconButton(onClick = { mainMenu.value = true }) {
        Icon(Icons.Default.MoreVert, contentDescription = "Меню")
    }
    DropdownMenu(
        expanded = mainMenu.value,
        onDismissRequest = { mainMenu.value = false },
    ) {
        // Stop and refresh are mutually exclusive, chosen from the scan state each time the menu
        // recomposes.
        if (scan.value.running) {
            DropdownMenuItem(
                text = { Text("Остановить") },
                onClick = { state.cancelScan(); mainMenu.value = false },
            )
        } else {
            DropdownMenuItem(
                text = { Text("Обновить") },
                onClick = { state.startScan(); mainMenu.value = false },
            )
        }
        // Shown only when Access.canAskAllFiles holds; otherwise the item is left out, not
        // disabled.
        if (Access.canAskAllFiles) {
            DropdownMenuItem(
                text = { Text("Организовать") },
                onClick = { onOrganize(); mainMenu.value = false },
            )
        }
        DropdownMenuItem(
            text = { Text("Найти копии") },
            onClick = { onFindDuplicates(); mainMenu.value = false },
        )
        DropdownMenuItem(
            text = { Text("Мои ссылки") },
            onClick = { onMyLinks(); mainMenu.value = false },
        )
        // Separates the scan and file tools above from the settings and info entries below.
        HorizontalDivider()
        DropdownMenuItem(
            text = { Text("Настройки") },
            onClick = { onSettings(); mainMenu.value = false },
        )
        DropdownMenuItem(
            text = { Text("О защите") },
            onClick = { onAbout(); mainMenu.value = false },
        )
    }
}
