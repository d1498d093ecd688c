/*
 * Draws one square tile of a file grid: a thumbnail loaded in the background, or a placeholder
 * until one is available, with badges and a selection overlay layered on top. GridCell keeps the
 * loaded bitmap and a flag saying whether loading has finished, and Placeholder reads that flag to
 * decide whether to show the file name. Children of the Box are drawn in declaration order, so
 * later overlays sit above the image.
 */
package ru.daldevik.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.daldevik.app.core.Dates
import ru.daldevik.app.core.Kinds
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.thumbs.ThumbLoader

/**
 * Плитка сетки: превью от ThumbLoader поверх заглушки-плейсхолдера.
 * Тап — onClick, долгий тап — onLongClick.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GridCell(
    row: FileRow,
    rootPath: String,
    selected: Boolean = false,
    selecting: Boolean = false,
    onClick: () -> Unit = {},
    onLongClick: () -> Unit = {},
) {
    val context = LocalContext.current
    // Both states are keyed on row.id, so when a reused slot shows a different row they reset to
    // null and false instead of keeping the old row's picture.
    var thumb by remember(row.id) { mutableStateOf<Bitmap?>(null) }
    var tried by remember(row.id) { mutableStateOf(false) }
    // The effect restarts when id or mtime changes; on an mtime-only change the remembered bitmap
    // stays visible until the new load result replaces it.
    LaunchedEffect(row.id, row.mtime) {
        thumb = ThumbLoader.load(context, row, rootPath)
        // Set after load returns whatever the result, so a null result still marks the attempt as
        // finished.
        tried = true
    }
    // aspectRatio(1f) makes the height equal to the width the grid gives the cell, so every tile
    // is square.
    val cellModifier = Modifier
        .aspectRatio(1f)
        .background(MaterialTheme.colorScheme.surfaceVariant)
        .combinedClickable(onClick = onClick, onLongClick = onLongClick)
    Box(cellModifier) {
        // A local copy is needed because a delegated var cannot be smart-cast to non-null.
        val bm = thumb
        if (bm != null) {
            Image(
                bitmap = bm.asImageBitmap(),
                contentDescription = row.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Placeholder(row, tried)
        }
        // kind 0 — видео: плашка с длительностью
        if (row.kind == Kinds.VIDEO) {
            // If humanDuration yields an empty string, the badge falls back to the word "видео".
            val d = Dates.humanDuration(row.duration).ifEmpty { "видео" }
            // The first padding spaces the badge from the cell edge; the padding after background
            // is the inner margin around the text.
            Box(
                modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xAA000000))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
            ) {
                Text(d, color = Color.White, style = MaterialTheme.typography.labelSmall)
            }
        }
        if (row.favorite) {
            Icon(
                Icons.Default.Star, contentDescription = "В избранном",
                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(18.dp),
                tint = Color(0xFFFFC83D),
            )
        }
        // The overlay Box is added in any selection mode and is only tinted for selected cells.
        if (selecting) {
            Box(
                Modifier.fillMaxSize()
                    .background(if (selected) Color(0x552F81F7) else Color.Transparent),
            )
            // The check sits at TopStart, so it does not overlap the favourite star at TopEnd.
            if (selected) {
                Icon(
                    Icons.Default.CheckCircle, contentDescription = "Выбрано",
                    modifier = Modifier.align(Alignment.TopStart).padding(4.dp).size(22.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * Shown only while GridCell has no bitmap, so tried=true here means loading finished without an
 * image.
 */
@Composable
private fun Placeholder(row: FileRow, tried: Boolean) {
    Column(
        modifier = Modifier.fillMaxSize().padding(6.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 0 — видео, 1 — фото, остальное — прочие файлы
        val icon = when (row.kind) {
            Kinds.VIDEO -> Icons.Default.PlayArrow
            Kinds.PHOTO -> IconPhoto
            else -> IconFile
        }
        Icon(
            icon, contentDescription = null, modifier = Modifier.size(28.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Other files always show their name; a photo or video shows only the icon while loading,
        // then icon plus name once tried is true.
        if (row.kind == Kinds.OTHER || tried) {
            Text(
                row.name,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            )
        }
    }
}
