/*
 * Builds filled 24×24 vector icons for tree nodes and maps each TreeIcon value to one of them or
 * to a stock Material icon. The private helper vector creates an ImageVector whose size and
 * viewport match. The private helper solid adds one path filled black. Each icon is a top-level
 * val, created once when the file's properties are initialized, so treeIconVector hands out shared
 * instances. Holes are cut by drawing the inner contour in the opposite direction to the outer
 * one, which relies on the default non-zero fill rule of addPath.
 */
package ru.daldevik.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp
import ru.daldevik.app.index.TreeIcon

/**
 * Кастомные иконки для узлов дерева; остальные берутся из стандартного
 * набора (Star, PlayArrow, DateRange, LocationOn).
 */

private fun ImageVector.Builder.solid(pathData: PathBuilder.() -> Unit): ImageVector.Builder =
    addPath(pathData = PathBuilder().apply(pathData).nodes, fill = SolidColor(Color.Black))

/**
 * The viewport equals the size in dp, so one path unit is one dp at default size and all
 * coordinates below lie between 0 and 24.
 */
private fun vector(name: String, block: ImageVector.Builder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply(block).build()

/** Фото — рамка с горным пейзажем и "солнцем". */
val IconPhoto: ImageVector = vector("photo") {
    solid {
        moveTo(3f, 5f); horizontalLineTo(21f); verticalLineTo(19f); horizontalLineTo(3f); close()
        // The outer rectangle runs clockwise (right, down, left) and this inner one runs
        // counterclockwise (down, right, up), so its area nets zero winding and stays empty,
        // leaving a 2-unit frame.
        moveTo(5f, 7f); verticalLineTo(17f); horizontalLineTo(19f); verticalLineTo(7f); close()
    }
    solid {
        moveTo(6f, 16f); lineTo(10f, 10.5f); lineTo(13f, 14f); lineTo(15f, 12f); lineTo(18f, 16f); close()
    }
    solid {
        // Two half-circle arcs of radius 1.3 go 2.6 right and back, closing a full disc centred at
        // (8.5, 9.8).
        moveTo(7.2f, 9.8f)
        arcToRelative(1.3f, 1.3f, 0f, isMoreThanHalf = true, isPositiveArc = true, 2.6f, 0f)
        arcToRelative(1.3f, 1.3f, 0f, isMoreThanHalf = true, isPositiveArc = true, -2.6f, 0f)
        close()
    }
}

/** Файлы — лист со сложенным углом. */
val IconFile: ImageVector = vector("file") {
    solid {
        moveTo(6f, 3f); horizontalLineTo(14f); lineTo(19f, 8f); verticalLineTo(21f); horizontalLineTo(6f); close()
        // The inner contour steps around (13..17, 5..9.5), so that block stays filled inside the
        // frame and forms the folded corner.
        moveTo(8f, 5f); verticalLineTo(19f); horizontalLineTo(17f); verticalLineTo(9.5f); horizontalLineTo(13f); verticalLineTo(5f); close()
    }
}

/** Скриншоты — телефон с двумя полосками на экране. */
val IconScreenshot: ImageVector = vector("screenshot") {
    solid {
        moveTo(7f, 2f); horizontalLineTo(17f); verticalLineTo(22f); horizontalLineTo(7f); close()
        moveTo(9f, 5f); verticalLineTo(19f); horizontalLineTo(15f); verticalLineTo(5f); close()
    }
    solid {
        // Two bars, each 4 wide and 1.5 tall, sit inside the screen hole spanning 9..15 by 5..19.
        moveTo(10f, 10f); horizontalLineTo(14f); verticalLineTo(11.5f); horizontalLineTo(10f); close()
        moveTo(10f, 13f); horizontalLineTo(14f); verticalLineTo(14.5f); horizontalLineTo(10f); close()
    }
}

/** Дубли — два перекрывающихся листа (копии). */
val IconDuplicate: ImageVector = vector("duplicate") {
    solid {
        moveTo(4f, 3f); horizontalLineTo(15f); verticalLineTo(16f); horizontalLineTo(4f); close()
        moveTo(6f, 5f); verticalLineTo(14f); horizontalLineTo(13f); verticalLineTo(5f); close()
    }
    solid {
        // Each solid call is a separate path, so this sheet's hole does not clear the first sheet,
        // whose edges stay visible through it where they overlap.
        moveTo(9f, 8f); horizontalLineTo(20f); verticalLineTo(21f); horizontalLineTo(9f); close()
        moveTo(11f, 10f); verticalLineTo(19f); horizontalLineTo(18f); verticalLineTo(10f); close()
    }
}

/** Устройство — корпус с круглым объективом. */
val IconDevice: ImageVector = vector("device") {
    solid {
        moveTo(9f, 4f); horizontalLineTo(15f); lineTo(16.5f, 6f); horizontalLineTo(21f); verticalLineTo(20f); horizontalLineTo(3f); verticalLineTo(6f); horizontalLineTo(7.5f); close()
        moveTo(5f, 8f); verticalLineTo(18f); horizontalLineTo(19f); verticalLineTo(8f); close()
    }
    solid {
        // The disc has radius 3.4 and is centred at (12, 13), inside the body hole spanning 5..19
        // by 8..18.
        moveTo(8.6f, 13f)
        arcToRelative(3.4f, 3.4f, 0f, isMoreThanHalf = true, isPositiveArc = true, 6.8f, 0f)
        arcToRelative(3.4f, 3.4f, 0f, isMoreThanHalf = true, isPositiveArc = true, -6.8f, 0f)
        close()
    }
}

/** Камера — объектив (кольцо с пятиугольником внутри). */
val IconCamera: ImageVector = vector("camera") {
    solid {
        moveTo(3f, 12f)
        arcToRelative(9f, 9f, 0f, isMoreThanHalf = true, isPositiveArc = true, 18f, 0f)
        arcToRelative(9f, 9f, 0f, isMoreThanHalf = true, isPositiveArc = true, -18f, 0f)
        close()
        moveTo(5.5f, 12f)
        // The arc direction is reversed compared with the radius-9 circle, so this radius-6.5
        // circle cuts a hole and leaves a ring 2.5 wide around (12, 12).
        arcToRelative(6.5f, 6.5f, 0f, isMoreThanHalf = true, isPositiveArc = false, 13f, 0f)
        arcToRelative(6.5f, 6.5f, 0f, isMoreThanHalf = true, isPositiveArc = false, -13f, 0f)
        close()
    }
    solid {
        // The pentagon's top point is 4.6 above the centre, less than the inner radius of 6.5, so
        // it sits inside the hole.
        moveTo(12f, 7.4f); lineTo(16.2f, 10.4f); lineTo(14.6f, 15.2f); horizontalLineTo(9.4f); lineTo(7.8f, 10.4f); close()
    }
}

/** Мусор — корзина. */
val IconJunk: ImageVector = vector("junk") {
    solid { moveTo(9f, 3f); horizontalLineTo(15f); verticalLineTo(5f); horizontalLineTo(20f); verticalLineTo(7f); horizontalLineTo(4f); verticalLineTo(5f); horizontalLineTo(9f); close() }
    solid {
        moveTo(6f, 8f); horizontalLineTo(18f); verticalLineTo(21f); horizontalLineTo(6f); close()
        moveTo(8f, 10f); verticalLineTo(19f); horizontalLineTo(16f); verticalLineTo(10f); close()
    }
}

/** Иконка узла дерева, либо null для TreeIcon.NONE. */
@Composable
fun treeIconVector(icon: TreeIcon): ImageVector? = when (icon) {
    // The when expression has no else branch, so a new TreeIcon constant will not compile until it
    // is mapped here.
    TreeIcon.JUNK -> IconJunk
    TreeIcon.CAMERA -> IconCamera
    TreeIcon.STAR -> Icons.Filled.Star
    TreeIcon.FILM -> Icons.Filled.PlayArrow
    TreeIcon.PHOTO -> IconPhoto
    TreeIcon.FILE -> IconFile
    TreeIcon.EVENT -> Icons.Filled.DateRange
    TreeIcon.PLACE -> Icons.Filled.LocationOn
    TreeIcon.DEVICE -> IconDevice
    TreeIcon.SCREENSHOT -> IconScreenshot
    TreeIcon.DUPLICATE -> IconDuplicate
    // Callers must handle null and show no icon for this case.
    TreeIcon.NONE -> null
}
