/*
 * Draws one row of an indented tree list with an arrow slot, an optional icon and a single-line
 * label. Tapping the row calls onOpen, and tapping the arrow calls onToggle. The caller owns the
 * expanded state and passes it in.
 */
package ru.daldevik.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.daldevik.app.index.TreeRow

@Composable
fun TreeRowItem(
    row: TreeRow,
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Start padding is 20 dp per depth level plus 8 dp, so depth 0 starts at 8 dp and depth 2 at
    // 48 dp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable { onOpen() }
            .padding(start = (row.depth * 20 + 8).dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 36 dp box keeps icons and labels aligned whether or not a row shows an arrow.
        Box(
            modifier = Modifier.size(36.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (row.hasChildren) {
                // The arrow has its own clickable, so a tap on it toggles expansion and does not
                // reach the row's onOpen handler. Its descriptions are Russian for collapse and
                // expand.
                Icon(
                    imageVector = if (expanded) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowRight,
                    contentDescription = if (expanded) "Свернуть" else "Развернуть",
                    modifier = Modifier
                        .size(24.dp)
                        .clickable { onToggle() },
                )
            }
        }
        // When treeIconVector returns null, no icon is drawn and the label sits right after the
        // arrow slot.
        treeIconVector(row.icon)?.let { icon ->
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier
                    .size(20.dp)
                    .padding(end = 2.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Text(
            text = row.label,
            modifier = Modifier.padding(start = 8.dp, top = 12.dp, bottom = 12.dp),
            style = if (row.depth == 0) {
                MaterialTheme.typography.titleSmall
            } else {
                MaterialTheme.typography.bodyMedium
            },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
