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
internal fun GridScreenShareIcon() = Icon(painterResource(id = R.drawable.ic_share), "Поделиться")

internal fun GridScreenOpenAlbumSheet(albumSheet: MutableState<Boolean>) { albumSheet.value = true }

@Composable
internal fun GridScreenAlbumIcon() = Icon(painterResource(id = R.drawable.ic_folder), "В альбом")

internal fun GridScreenConfirmDelete(confirmDelete: MutableState<Boolean>) { confirmDelete.value = true }

@Composable
internal fun GridScreenDeleteIcon() = Icon(painterResource(id = R.drawable.ic_trash), "В корзину")

internal fun GridScreenOpenMenu(menu: MutableState<Boolean>) { menu.value = true }

@Composable
internal fun GridScreenMenuIcon() = Icon(painterResource(id = R.drawable.ic_more_vert), "Ещё")

internal fun GridScreenCloseMenu(menu: MutableState<Boolean>) { menu.value = false }

@Composable
internal fun GridScreenPropertiesLabel() = Text("Свойства")

internal fun GridScreenPropertiesAction(chosen: List<FileRow>, menu: MutableState<Boolean>, properties: MutableState<FileRow?>) {
    menu.value = false
    properties.value = chosen.firstOrNull()
}

@Composable
internal fun GridScreenOpenLabel() = Text("Открыть")

internal fun GridScreenOpenAction(chosen: List<FileRow>, menu: MutableState<Boolean>, context: Context) {
    menu.value = false
    chosen.firstOrNull()?.let { Opening.open(context, it) }
}

@Composable
internal fun GridScreenNotJunkLabel(chosen: List<FileRow>) = Text("Не мусор (${chosen.size})")

internal fun GridScreenNotJunkAction(state: AppState, chosen: List<FileRow>, menu: MutableState<Boolean>, selected: MutableState<Set<Long>>) {
    menu.value = false
    state.setJunk(chosen, false)
    selected.value = emptySet()
}

@Composable
internal fun GridScreenSelectAllLabel() = Text("Выбрать все")

@Composable
internal fun GridScreenCompressLabel() = Text("Сжать в фоне")

internal fun GridScreenCompressAction(state: AppState, chosen: List<FileRow>, menu: MutableState<Boolean>, compressSheet: MutableState<Boolean>) {
    menu.value = false
    state.prepareCompress(chosen)
    compressSheet.value = true
}

@Composable
internal fun GridScreenRotateLabel(chosen: List<FileRow>) = Text("Повернуть (${chosen.size})")

internal fun GridScreenRotateAction(state: AppState, chosen: List<FileRow>, menu: MutableState<Boolean>) {
    menu.value = false
    state.rotate(chosen)
}

@Composable
internal fun GridScreenWebShareLabel() = Text("Отправить через браузер")

internal fun GridScreenWebShareAction(chosen: List<FileRow>, menu: MutableState<Boolean>, webShare: MutableState<List<FileRow>?>) {
    menu.value = false
    webShare.value = chosen
}

@Composable
internal fun GridScreenUnfavoriteLabel() = Text("Убрать из избранного")

internal fun GridScreenUnfavoriteAction(state: AppState, chosen: List<FileRow>, menu: MutableState<Boolean>, selected: MutableState<Set<Long>>) {
    menu.value = false
    state.unfavorite(chosen)
    selected.value = emptySet()
}
