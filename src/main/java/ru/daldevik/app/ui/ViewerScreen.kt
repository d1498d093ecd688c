/*
 * Shows a list of photo rows full screen, one per page of a horizontal pager on black, with a
 * fading bar on top. Each page decodes its image on the IO dispatcher at a size taken from the
 * screen's longer side, shows a spinner until then, and handles pinch zoom, pan and taps itself.
 * The screen keeps its own scale state, handed with the pager to each page's scale listener, and
 * allows swiping only while that scale is at most 1.01. The overlay flag hides itself after a
 * delay and is given to the tap handler. The bar shows the current row's name and details, a back
 * button, and a menu of the caller's actions followed by sharing.
 */
package ru.daldevik.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.daldevik.app.core.Dates
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.files.Opening
import ru.daldevik.app.thumbs.ThumbSource

/**
 * startIndex may be out of range; actions draws extra menu items for a row and receives a callback
 * that closes the menu.
 */
@Composable
fun ViewerScreen(
    photos: List<FileRow>,
    startIndex: Int,
    onBack: () -> Unit,
    actions: @Composable (FileRow, () -> Unit) -> Unit = { _, _ -> },
) {
    // An empty list has nothing to show, so the screen leaves at once and draws nothing; every
    // index below relies on the list being non-empty.
    if (photos.isEmpty()) {
        onBack()
        return
    }

    // Clamping keeps the first page valid, e.g. startIndex 7 with 3 photos opens page 2, and -1
    // opens page 0.
    val pager = rememberPagerState(
        initialPage = startIndex.coerceIn(0, photos.lastIndex),
        pageCount = { photos.size },
    )
    // Both flags are kept as state objects, not only delegates, so they can be handed to the
    // helpers that change them.
    val overlayState = remember { mutableStateOf(true) }
    var overlay by overlayState
    val scaleState = remember { mutableFloatStateOf(1f) }
    var scale by scaleState

    // Авто-скрытие элементов управления через 2.5с.
    LaunchedEffect(overlay, pager.currentPage) {
        // The effect restarts when the flag or the page changes, so each reveal or page turn gets
        // a full 2500 ms before the bar fades; with the flag off it does nothing.
        if (overlay) { delay(2500); overlay = false }
    }
    LaunchedEffect(pager.currentPage) { scale = 1f } // свежий зум/пэн на новом кадре

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The 1.01 margin matches the page's canPan threshold, so both agree on when a photo
        // counts as zoomed and swipes and pans don't compete.
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxSize(),
            // пока кадр приближен — свайп занят пэном картинки
            userScrollEnabled = scale <= 1.01f,
        ) { page ->
            PhotoPage(
                row = photos[page],
                onScale = ViewerPageScaleListener(page, pager, scaleState),
                onTap = ViewerOverlayToggle(overlayState),
            )
        }

        AnimatedVisibility(
            visible = overlay,
            enter = fadeIn(), exit = fadeOut(),
            modifier = Modifier.align(Alignment.TopStart),
        ) {
            // Title and counter follow the pager's current page; position is one-based for
            // display.
            Overlay(
                row = photos[pager.currentPage],
                position = pager.currentPage + 1,
                total = photos.size,
                onBack = onBack,
                actions = actions,
            )
        }
    }
}

/**
 * Zoom is kept between 1 and 6, and offsets apply only while zoomed.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PhotoPage(row: FileRow, onScale: (Float) -> Unit, onTap: () -> Unit) {
    val ctx = LocalContext.current
    val cfg = LocalConfiguration.current
    val density = LocalDensity.current
    // The decode target is the longer screen side in pixels, e.g. 411×891 dp at density 2.625
    // gives 1079 and 2339 px, so 2339; it is recomputed only when the configuration changes.
    val screenPx = remember(cfg) {
        val w = with(density) { cfg.screenWidthDp.dp.roundToPx() }
        val h = with(density) { cfg.screenHeightDp.dp.roundToPx() }
        max(w, h)
    }
    // Keyed by row id, so a page given a different row drops the old bitmap and shows the spinner
    // until the new decode ends.
    var bmp by remember(row.id) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(row.id) {
        bmp = withContext(Dispatchers.IO) { photoPageDecode(ctx, row, screenPx) }
    }

    // Zoom and offsets are also keyed by row id, so a different photo starts unzoomed and centred.
    val scaleState = remember(row.id) { mutableFloatStateOf(1f) }
    var scale by scaleState
    val oxState = remember(row.id) { mutableFloatStateOf(0f) }
    var ox by oxState
    val oyState = remember(row.id) { mutableFloatStateOf(0f) }
    var oy by oyState
    // Scale is multiplied by each gesture's zoom and clamped: 4 × 2 = 8 becomes 6, and 1 × 0.5
    // stays 1.
    val tstate = rememberTransformableState { zoom, pan, _ ->
        scale = (scale * zoom).coerceIn(1f, 6f)
        // At scale 1 the offsets are zeroed, so after a pinch out the image snaps back to centre
        // instead of staying shifted.
        if (scale > 1f) { ox += pan.x; oy += pan.y } else { ox = 0f; oy = 0f }
        // Every change goes to onScale, which the screen builds from its own scale state.
        onScale(scale)
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val current = bmp
        if (current == null) {
            CircularProgressIndicator(color = Color.White)
        } else {
            Image(
                bitmap = current.asImageBitmap(),
                contentDescription = row.name,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = scale, scaleY = scale,
                        translationX = ox, translationY = oy,
                    )
                    // Unzoomed, a one-finger drag is left to the pager, so a swipe turns the page.
                    .transformable(tstate, canPan = { scale > 1.01f })
                    .pointerInput(row.id) {
                        // Keyed by row id, so the detector restarts with the current row's state
                        // objects.
                        detectTapGestures(
                            onDoubleTap = PhotoZoomToggle(onScale, scaleState, oxState, oyState),
                            onTap = PhotoTapAction(onTap),
                        )
                    },
            )
        }
    }
}

/**
 * The menu's open flag is local to the bar and starts closed.
 */
@Composable
private fun Overlay(
    row: FileRow, position: Int, total: Int,
    onBack: () -> Unit,
    actions: @Composable (FileRow, () -> Unit) -> Unit,
) {
    val moreOpenState = remember { mutableStateOf(false) }
    var moreOpen by moreOpenState
    val ctx = LocalContext.current
    // Semi-transparent black (alpha 0xAA) keeps the white text readable over any photo.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xAA000000))
            .systemBarsPadding()
            .padding(horizontal = 8.dp, vertical = 6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Color.White)
            }
            Column(Modifier.weight(1f)) {
                Text(row.name, color = Color.White, style = MaterialTheme.typography.titleSmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(details(row, position, total), color = Color(0xFFCCCCCC),
                    style = MaterialTheme.typography.bodySmall)
            }
            Box {
                IconButton(onClick = { moreOpen = true }) {
                    Icon(Icons.Default.MoreVert, "Действия", tint = Color.White)
                }
                DropdownMenu(moreOpen, OverlayMenuDismiss(moreOpenState)) {
                    // Caller items come first and get a callback that closes the menu; the share
                    // item follows.
                    actions(row) { moreOpen = false }
                    DropdownMenuItem(
                        text = { Text("Поделиться") },
                        onClick = {
                            moreOpen = false
                            val u = Opening.uriFor(ctx, row)
                            ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                                // With no known MIME type the intent falls back to a generic image
                                // type.
                                type = Opening.mimeOf(row) ?: "image/*"
                                // With no URI (the file is gone) only the path is shared as text,
                                // and no read grant is needed.
                                if (u != null) {
                                    // The read grant lets the receiving app open the content URI.
                                    putExtra(Intent.EXTRA_STREAM, u)
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                } else putExtra(Intent.EXTRA_TEXT, row.path)
                            }, null))
                        },
                    )
                }
            }
        }
    }
}

/**
 * Builds the caption, e.g. date · size · 4000×3000 · camera · 3 из 12; dimensions appear only when
 * both are positive, and the camera only when not empty.
 */
private fun details(row: FileRow, position: Int, total: Int): String {
    val parts = buildList {
        add(Dates.formatDate(row.ts))
        add(Dates.humanSize(row.size))
        if (row.width > 0 && row.height > 0) add("${row.width}×${row.height}")
        if (row.camera.isNotEmpty()) add(row.camera)
        add("$position из $total")
    }
    return parts.joinToString(" · ")
}

/**
 * Декод кадра под размер экрана: читаемый файл открывается напрямую,
 * иначе — через MediaStore-URI. При любой ошибке возвращает null.
 */
internal fun decodeForScreen(ctx: Context, row: FileRow, screenPx: Int): Bitmap? = try {
    // A readable file is decoded directly; otherwise the row's media URI is used, and if that is
    // null too there is no source and the result is null.
    val file = File(row.path)
    val src: ImageDecoder.Source? = when {
        file.canRead() -> ImageDecoder.createSource(file)
        else -> row.mediaUri()?.let { ImageDecoder.createSource(ctx.contentResolver, it) }
    }
    // The header callback runs before pixels are decoded, so the sample size is chosen from the
    // real image size and the screen target.
    src?.let {
        ImageDecoder.decodeBitmap(it) { decoder, info, _ ->
            decoder.setTargetSampleSize(
                ThumbSource.sampleSize(max(info.size.width, info.size.height), screenPx),
            )
            // Forces an ordinary software bitmap instead of letting the decoder choose hardware
            // memory.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    }
} catch (_: Exception) {
    null
} catch (_: OutOfMemoryError) {
    // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to end in null as
    // well.
    null
}
