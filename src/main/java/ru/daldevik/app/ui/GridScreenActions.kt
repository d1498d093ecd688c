package ru.daldevik.app.ui

import android.content.Context
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.painterResource
import ru.daldevik.app.R
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.files.Opening

// Значки и обработчики верхней панели сетки в режиме выбора (GridScreenTopBarActions)
// и пункты её меню (GridScreenMenuContent).

internal fun GridScreenTopBarShare(onShare: (List<FileRow>) -> Unit, chosen: List<FileRow>) = onShare(chosen)

@Composable
internal fun GridScreenTopBarAction1() = Icon(painterResource(id = R.drawable.ic_share), "Поделиться")

internal fun GridScreenTopBarAction2(albumSheet: MutableState<Boolean>) { albumSheet.value = true }

@Composable
internal fun GridScreenTopBarAction3() = Icon(painterResource(id = R.drawable.ic_folder), "В альбом")

internal fun GridScreenTopBarAction3(confirmDelete: MutableState<Boolean>) { confirmDelete.value = true }

@Composable
internal fun GridScreenTopBarAction4() = Icon(painterResource(id = R.drawable.ic_trash), "В корзину")

internal fun GridScreenTopBarAction4(menu: MutableState<Boolean>) { menu.value = true }

@Composable
internal fun GridScreenTopBarAction5() = Icon(painterResource(id = R.drawable.ic_more_vert), "Ещё")

internal fun GridScreenTopBarAction5(menu: MutableState<Boolean>) { menu.value = false }

@Composable
internal fun GridScreenMenuAction1() = Text("Свойства")

internal fun GridScreenMenuAction1(chosen: List<FileRow>, menu: MutableState<Boolean>, properties: MutableState<FileRow?>) {
    menu.value = false
    properties.value = chosen.firstOrNull()
}

@Composable
internal fun GridScreenMenuAction2() = Text("Открыть")

internal fun GridScreenMenuAction2(chosen: List<FileRow>, menu: MutableState<Boolean>, context: Context) {
    menu.value = false
    chosen.firstOrNull()?.let { Opening.open(context, it) }
}

@Composable
internal fun GridScreenMenuAction4(chosen: List<FileRow>) = Text("Не мусор (${chosen.size})")

internal fun GridScreenMenuAction5(state: AppState, chosen: List<FileRow>, menu: MutableState<Boolean>, selected: MutableState<Set<Long>>) {
    menu.value = false
    state.setJunk(chosen, false)
    selected.value = emptySet()
}

@Composable
internal fun GridScreenMenuAction6() = Text("Выбрать все")

@Composable
internal fun GridScreenMenuAction7() = Text("Сжать в фоне")

internal fun GridScreenMenuAction8(state: AppState, chosen: List<FileRow>, menu: MutableState<Boolean>, compressSheet: MutableState<Boolean>) {
    menu.value = false
    state.prepareCompress(chosen)
    compressSheet.value = true
}

@Composable
internal fun GridScreenMenuAction9(chosen: List<FileRow>) = Text("Повернуть (${chosen.size})")

internal fun GridScreenMenuAction10(state: AppState, chosen: List<FileRow>, menu: MutableState<Boolean>) {
    menu.value = false
    state.rotate(chosen)
}

@Composable
internal fun GridScreenMenuAction11() = Text("Отправить через браузер")

internal fun GridScreenMenuAction12(chosen: List<FileRow>, menu: MutableState<Boolean>, webShare: MutableState<List<FileRow>?>) {
    menu.value = false
    webShare.value = chosen
}

@Composable
internal fun GridScreenMenuAction13() = Text("Убрать из избранного")

internal fun GridScreenMenuAction14(state: AppState, chosen: List<FileRow>, menu: MutableState<Boolean>, selected: MutableState<Set<Long>>) {
    menu.value = false
    state.unfavorite(chosen)
    selected.value = emptySet()
}
