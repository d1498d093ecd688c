package ru.daldevik.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.daldevik.app.index.TreeData

/** Если пользователь уже запросил другое дерево (request не тот) — результат отбрасываем. */
suspend fun AppState.reloadTreeTask(request: Int, path: String) {
    // The tree loads on the IO dispatcher; the request check runs only after it finishes.
    val data: TreeData = withContext(Dispatchers.IO) { loadTreeData(path) }
    if (request == treeRequest) treeData = data
}
