/*
 * Holds the Compose-observable state behind the app's screens and runs user operations as
 * coroutines on the supplied scope. Disk and database work goes through Dispatchers.IO, and
 * results are published back on the scope's own context. Most changing operations end in
 * afterChange, which bumps dataTick and reloads the tree for the current root; treeRequest makes
 * sure that only the newest load is applied. The current root, set by refreshAccess or openRoot,
 * feeds tree loading, duplicate search, organizing and rescans, and each of these returns early
 * while it is null. Compression stops the scan worker, and rescan starts it again afterwards.
 */
package ru.daldevik.app.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.daldevik.app.Prefs
import ru.daldevik.app.core.Kinds
import ru.daldevik.app.data.Album
import ru.daldevik.app.data.Db
import ru.daldevik.app.data.FileRow
import ru.daldevik.app.data.OrganizeBatch
import ru.daldevik.app.data.WebAlbum
import ru.daldevik.app.data.albumsForPaths
import ru.daldevik.app.data.allAlbums
import ru.daldevik.app.data.forgetWebAlbum
import ru.daldevik.app.data.webAlbums
import ru.daldevik.app.files.Access
import ru.daldevik.app.files.Deleter
import ru.daldevik.app.files.Mode
import ru.daldevik.app.files.Opening
import ru.daldevik.app.files.Organizer
import ru.daldevik.app.files.Rotator
import ru.daldevik.app.index.DEFAULT_EXPANDED
import ru.daldevik.app.index.Dedup
import ru.daldevik.app.index.DedupRunner
import ru.daldevik.app.index.NodeKey
import ru.daldevik.app.index.TreeData
import ru.daldevik.app.index.TreeSource
import ru.daldevik.app.net.ShareApi
import ru.daldevik.app.scan.Root
import ru.daldevik.app.scan.Roots
import ru.daldevik.app.scan.ScanBus
import ru.daldevik.app.scan.ScanWorker
import ru.daldevik.app.thumbs.ThumbLoader
import ru.daldevik.app.video.Compress
import ru.daldevik.app.video.Transcoder

/** Общее состояние приложения и операции над ним. */
class AppState(
    val context: Context,
    val scope: CoroutineScope,
) {
  /**
   * Read for the favourite album, compress level, share credentials, event gap, sort mode, watch
   * flag and the remembered root.
   */
  val prefs = Prefs(context)

  // --- доступ и том ---

  var mode by mutableStateOf(Access.mode())
    /**
     * Changed only by refreshAccess, after the access probe has run on IO.
     */
    private set
  var hasMedia by mutableStateOf(Access.hasMedia(context))
    private set
  /**
   * refreshAccess clears and refills this list in one step, so it always holds the latest volume
   * set.
   */
  val volumes = mutableStateListOf<Root>()

  /** То, что смотрим прямо сейчас. */
  var root by mutableStateOf<Root?>(null)
    /**
     * Set by refreshAccess or openRoot. While it is null, tree loads, duplicate search, organizing
     * and rescan all return without doing anything.
     */
    private set

  /**
   * Holds the last text passed to say; a newer call overwrites it. The setter is public.
   */
  var message by mutableStateOf<String?>(null)

  val tree = TreeSource(context)
  val db: Db = Db.get(context)

  // --- дерево ---

  var treeData by mutableStateOf(TreeData())
  /**
   * Starts from DEFAULT_EXPANDED and changes only through toggleNode.
   */
  var expanded by mutableStateOf(DEFAULT_EXPANDED)
    private set
  fun toggleNode(key: NodeKey) {
    // Flips membership. If key is already in the set, it is removed; otherwise it is added. Two
    // toggles of the same key restore the original set.
    expanded = if (key in expanded) expanded - key else expanded + key
  }

  /** Инкремент на любое изменение данных, на которое должен отозваться список. */
  var dataTick by mutableStateOf(0)
    private set

  /** Номер последнего запроса дерева: устаревший ответ не перезаписывает свежий. */
  var treeRequest = 0

  fun bumpData() {
    dataTick++
  }

  // --- альбомы ---

  suspend fun albums(): List<Album> = withContext(Dispatchers.IO) { db.allAlbums() }

  /** Альбомы, в которых уже лежат эти файлы. */
  suspend fun albumsFor(rows: List<FileRow>): Set<Long> = withContext(Dispatchers.IO) {
    // Only the file paths are passed to the database, so any other fields of the rows have no
    // effect on the result.
    db.albumsForPaths(rows.map { it.path })
  }

  suspend fun defaultAlbum(openNode: NodeKey): Album? =
      withContext(Dispatchers.IO) {
        defaultAlbumOf(openNode)
      }

  /** Внести файлы в альбом по id. */
  fun addToAlbum(rows: List<FileRow>, albumId: Long, albumName: String) {
    // An albumId of zero or less is ignored. createAlbumAndAdd relies on this when album creation
    // fails.
    if (rows.isEmpty() || albumId <= 0) return
    scope.launch {
      withContext(Dispatchers.IO) { addToAlbumAndExport(rows, albumId) }
      // The display name, not the id, is saved as the favourite, and only after the IO work has
      // finished.
      prefs.favAlbum = albumName
      afterChange()
    }
  }

  /** Завести альбом и тут же внести в него файлы. */
  fun createAlbumAndAdd(name: String, rows: List<FileRow>) {
    if (name.isBlank()) return
    scope.launch {
      val id = withContext(Dispatchers.IO) { createAlbumId(name) }
      // addToAlbum launches its own coroutine, so this one finishes without waiting for the files
      // to be added. The trimmed name is what ends up in prefs.favAlbum.
      if (id > 0) addToAlbum(rows, id, name.trim())
    }
  }

  /** Убрать из альбома. Сам файл остаётся на месте. */
  fun removeFromAlbum(rows: List<FileRow>, albumId: Long) {
    // Unlike addToAlbum, albumId is not checked here.
    if (rows.isEmpty()) return
    scope.launch {
      withContext(Dispatchers.IO) { removeFromAlbumTask(rows, albumId) }
      afterChange()
    }
  }

  /** Убрать из Избранного. */
  fun unfavorite(rows: List<FileRow>) {
    if (rows.isEmpty()) return
    scope.launch {
      withContext(Dispatchers.IO) { UnfavoriteExport(this@AppState, rows).run() }
      afterChange()
    }
  }

  fun renameAlbum(albumId: Long, name: String) {
    scope.launch {
      withContext(Dispatchers.IO) { renameAlbumTask(albumId, name) }
      afterChange()
    }
  }

  fun deleteAlbum(albumId: Long) {
    scope.launch {
      withContext(Dispatchers.IO) { deleteAlbumAndExport(albumId) }
      afterChange()
    }
  }

  // --- поиск повторов ---

  var dupResult by mutableStateOf<Dedup.Result?>(null)
    private set

  var dupProgress by mutableStateOf<DedupRunner.Progress?>(null)
  private var dupJob: Job? = null

  /** Поиск отменён: результат текущего прогона выбрасывается. */
  var dupCancelled = false
  /**
   * Only one run at a time: a call made while dupJob is active is ignored. The root path is
   * captured up front, so a later root change does not affect the running search.
   */
  fun findDuplicates() {
    if (dupJob?.isActive == true) return
    val r = root?.path ?: return
    dupCancelled = false
    dupJob =
        scope.launch {
          val res = withContext(Dispatchers.IO) { runDedup(r) }
          // Progress is cleared before the cancel check, so the progress display ends whether or
          // not the result is kept.
          dupProgress = null
          // After runDedup returns, its result is dropped if dupCancelled was set during the run.
          if (dupCancelled) return@launch
          dupResult = res
          // The duplicate ids reach the tree source before afterChange reloads the tree.
          tree.setDuplicates(res.ids)
          afterChange()
          if (res.totalFiles == 0) say("Дубликатов не нашлось")
        }
  }

  fun cancelDuplicates() {
    dupCancelled = true
    dupProgress = null
  }

  // --- раскладка по папкам ---

  var organizePlan by mutableStateOf<List<Organizer.Move>?>(null)
    private set

  var organizeBusy by mutableStateOf<String?>(null)

  /** Последняя разложенная партия; её можно откатить. */
  var lastBatch by mutableStateOf<OrganizeBatch?>(null)
    private set

  /**
   * Inside the IO block, refreshLastBatch(r) is a separate overload that takes the root path. This
   * no-argument version only publishes its result into lastBatch.
   */
  fun refreshLastBatch() {
    val r = root?.path ?: return
    scope.launch {
      val b = withContext(Dispatchers.IO) { refreshLastBatch(r) }
      lastBatch = b
    }
  }

  /** Предпросмотр: файлы не трогаются, строится только план. */
  fun planOrganize(target: String, rename: Boolean) {
    val r = root?.path ?: return
    scope.launch {
      organizeBusy = "Готовим план…"
      // The three-argument planOrganize is a separate overload that does the planning on IO. This
      // version only handles the busy text and publishes the plan.
      organizePlan =
          withContext(Dispatchers.IO) { planOrganize(r, target, rename) }
      organizeBusy = null
    }
  }

  fun clearOrganizePlan() {
    organizePlan = null
  }

  fun applyOrganize(target: String) {
    // Requires a plan built earlier by planOrganize. That previewed plan is applied as it stands,
    // not rebuilt.
    val plan = organizePlan ?: return
    val r = root?.path ?: return
    scope.launch {
      organizeBusy = "Раскладываем…"
      val done = withContext(Dispatchers.IO) { applyAndRecordOrganize(plan, r, target) }
      organizeBusy = null
      organizePlan = null
      // The error count appears only when there were errors. For example, 5 moved with 0 errors
      // shows just the count of 5.
      say(
          if (done.errors.isEmpty()) "Разложено: ${done.done.size}"
          else "Разложено: ${done.done.size}, ошибок: ${done.errors.size}")
      // refreshLastBatch launches separately, so lastBatch may update after afterChange has
      // finished.
      refreshLastBatch()
      afterChange()
    }
  }

  fun undoOrganize() {
    val b = lastBatch ?: return
    val r = root?.path ?: return
    scope.launch {
      organizeBusy = "Возвращаем файлы…"
      val n = withContext(Dispatchers.IO) { UndoOrganizeRestore(this@AppState, b, r).run() }
      organizeBusy = null
      say("Возвращено файлов: $n")
      refreshLastBatch()
      afterChange()
    }
  }

  // --- сжатие ---

  var compressInfos by mutableStateOf<List<Compress.Info>>(emptyList())
    private set
  var compressBusy by mutableStateOf<String?>(null)
  private var compressJob: Job? = null

  fun prepareCompress(rows: List<FileRow>) {
    // Only rows of kind VIDEO are probed; any other rows are dropped silently.
    val videos = rows.filter { it.kind == Kinds.VIDEO }
    if (videos.isEmpty()) return
    scope.launch {
      compressBusy = "Читаем ролики…"
      compressInfos = withContext(Dispatchers.IO) { probeCompress(videos) }
      compressBusy = null
    }
  }

  fun clearCompress() {
    compressInfos = emptyList()
  }

  /**
   * rows is used only to match each probed info back to its FileRow by path. An info with no
   * matching row is skipped and counted neither as done nor as skipped.
   */
  fun runCompress(rows: List<FileRow>, levelKey: String) {
    if (compressJob?.isActive == true) return
    val infos = compressInfos
    if (infos.isEmpty()) return
    // The chosen level is saved before any file is processed.
    prefs.compressLevel = levelKey
    compressJob =
        scope.launch {
          // The scan worker stays stopped for the whole loop. It is started again by the rescan at
          // the end, or by the completion handler if the job ends with an exception.
          stopScan()
          var ok = 0
          var skipped = 0
          for ((idx, info) in infos.withIndex()) {
            val row = rows.firstOrNull { it.path == info.path } ?: continue
            val plan = Compress.makePlan(info, levelKey)
            val need = Compress.estimateBytes(plan, info.duration)
            val tdir = File(info.path).parentFile
            // Free space for the estimated output size is checked in the source file's parent
            // directory. A shortfall counts as skipped.
            if (tdir != null && !Transcoder.enoughSpace(tdir, need)) {
              say("Не хватает места для ${info.name}")
              skipped++
              continue
            }
            // outputPath gets a callback that reports whether a candidate path already exists on
            // disk.
            val dst = Compress.outputPath(info.path) { File(it).exists() }
            // If no URI can be made for the row, the file is passed over without being counted.
            val uri = Opening.uriFor(context, row) ?: continue
            // The index is shown 1-based: the first of three files reads "1 из 3".
            compressBusy = "Сжимаем ${idx + 1} из ${infos.size}: ${info.name}"
            when (val r = Transcoder.run(context, uri, info.size, dst, plan,
                CompressProgress(this@AppState, idx, infos, info))) {
              is Transcoder.Result.Ok -> {
                withContext(Dispatchers.IO) { CompressFinish(r, row, this@AppState).run() }
                ok++
              }
              is Transcoder.Result.NoGain -> say("${info.name}: сжатие не дало выигрыша")
              // Cancellation leaves the loop but still reaches the summary and rescan below.
              // NoGain counts neither as ok nor as skipped.
              Transcoder.Result.Cancelled -> break
              is Transcoder.Result.Failed -> skipped++
            }
          }
          compressBusy = null
          compressInfos = emptyList()
          say(if (skipped == 0) "Сжато роликов: $ok" else "Сжато: $ok, не получилось: $skipped")
          rescan()
        }
    // A cancelled or failed run ends before its own rescan, so the stopped scan is started here.
    compressJob?.invokeOnCompletion { if (it != null) rescan() }
  }

  fun cancelCompress() {
    // Clearing compressJob lets a new runCompress start at once. The completion handler still
    // restarts scanning for the cancelled job.
    compressJob?.cancel()
    compressJob = null
    compressBusy = null
  }

  fun setJunk(rows: List<FileRow>, verdict: Boolean) {
    if (rows.isEmpty()) return
    scope.launch {
      withContext(Dispatchers.IO) { SetJunkExport(this@AppState, rows, verdict).run() }
      say(if (verdict) "В мусор: ${rows.size}" else "Возвращено из мусора: ${rows.size}")
      afterChange()
    }
  }

  // --- веб-шара ---

  suspend fun webAlbums(): List<WebAlbum> = withContext(Dispatchers.IO) { db.webAlbums() }

  fun forgetLink(code: String, after: () -> Unit) {
    scope.launch {
      db.forgetWebAlbum(code)
      after()
    }
  }

  fun revokeLink(link: WebAlbum, after: (String?) -> Unit) {
    // The link is forgotten locally whether or not the server call succeeds. Any exception from
    // revoke counts as failure, and after then receives a message instead of null.
    scope.launch {
      val err =
          withContext(Dispatchers.IO) {
            val ok = runCatching { api().revoke(link.code, link.adminKey) }.isSuccess
            if (ok) db.forgetWebAlbum(link.code)
            if (ok) null
            else {
              // Сервер не ответил — ссылку всё равно забываем локально.
              db.forgetWebAlbum(link.code)
              "Отключено, но на сервере не подтверждено — проверьте интернет"
            }
          }
      after(err)
    }
  }

  fun republishLink(link: WebAlbum, after: (String?) -> Unit) {
    scope.launch { republishLinkTask(link, after) }
  }

  fun logoutShare(after: (String?) -> Unit) {
    scope.launch {
      val err =
          withContext(Dispatchers.IO) { runCatching { api().logout() }.exceptionOrNull()?.message }
      // The saved email is cleared even if logout failed. after receives the exception message, or
      // null on success.
      prefs.webshareEmail = ""
      after(err)
    }
  }

  /**
   * A fresh ShareApi is built on every call from the current prefs, so changed base, install or
   * token values take effect on the next request.
   */
  fun api() = ShareApi(prefs.webshareBase, prefs.webshareInstall, prefs.webshareToken)

  // --- поворот и удаление ---

  var rotateFailed by mutableStateOf<List<Pair<String, String>>>(emptyList())

  /**
   * after runs only when at least one file was turned. Cached thumbnails of turned files are
   * forgotten, keyed by the root path, or by an empty string when no root is set.
   */
  fun rotate(rows: List<FileRow>, after: () -> Unit = {}) {
    if (rows.isEmpty()) return
    scope.launch {
      val result = Rotator.rotateRight(context, rows, mode)
      if (result.turned.isNotEmpty()) {
        withContext(Dispatchers.IO) { RotateTouchFiles(result, this@AppState).run() }
        // Старые миниатюры повёрнутых файлов больше не годятся.
        for (t in result.turned) ThumbLoader.forget(root?.path ?: "", t.row)
      }
      if (result.cancelled) say("Поворот отменён")
      else if (result.turned.isNotEmpty()) say("Повёрнуто: ${result.turned.size}")
      // Replaced only when this run has failures; a run without failures leaves the previous list
      // in place.
      if (result.failed.isNotEmpty()) rotateFailed = result.failed
      if (result.turned.isNotEmpty()) {
        afterChange()
        after()
      }
    }
  }

  /** Файлы, открытые на просмотр. */
  var openRows by mutableStateOf<List<FileRow>>(emptyList())

  fun delete(rows: List<FileRow>, permanently: Boolean = false, after: () -> Unit = {}) {
    if (rows.isEmpty()) return
    scope.launch {
      val result = Deleter.delete(context, rows, mode, permanently)
      if (result.removed.isNotEmpty()) {
        withContext(Dispatchers.IO) { removeDeleted(result) }
        // Rows whose paths were removed are dropped from the viewer list.
        openRows = openRows.filter { it.path !in result.removed.toSet() }
      }
      // The cancel message appears only if nothing was removed. afterChange and after run even
      // when the deletion was cancelled.
      say(
          if (result.cancelled && result.removed.isEmpty()) "Удаление отменено"
          else if (permanently) "Удалено навсегда: ${result.removed.size}"
          else "В корзину: ${result.removed.size}")
      afterChange()
      after()
    }
  }

  /**
   * Each load takes the next treeRequest number and is applied only if that number is still the
   * latest. For example, if call A takes 1 and call B takes 2, A finishing last finds treeRequest
   * = 2 and discards its data.
   */
  private suspend fun afterChange() {
    bumpData()
    val r = root?.path ?: return
    val req = ++treeRequest
    val data = withContext(Dispatchers.IO) { tree.load(r, prefs.eventGapHours) }
    if (req == treeRequest) treeData = data
  }

  fun reloadTree() {
    val r = root?.path ?: return
    // The number is taken before launching, so a later reload or afterChange supersedes this one
    // even if it starts loading first.
    val req = ++treeRequest
    scope.launch {
      val data = withContext(Dispatchers.IO) { tree.load(r, prefs.eventGapHours) }
      if (req == treeRequest) treeData = data
    }
  }

  suspend fun rowsFor(node: NodeKey): List<FileRow> {
    val r = root?.path ?: return emptyList()
    return withContext(Dispatchers.IO) { tree.rows(r, node, prefs.sortMode) }
  }

  // --- корень и сканирование ---

  private var scannedRoot: String? = null

  /**
   * All three probes run on IO first, then mode, hasMedia, volumes and root are published
   * together. The current root is kept only if the access mode did not change; otherwise
   * pickedRoot chooses again from the new volumes.
   */
  fun refreshAccess() {
    scope.launch {
      val was = mode
      val m = withContext(Dispatchers.IO) { accessMode() }
      val med = withContext(Dispatchers.IO) { mediaAccess() }
      val v = withContext(Dispatchers.IO) { refreshList(m, med) }
      val keep =
          root?.takeIf { was == m }
              ?: withContext(Dispatchers.IO) { pickedRoot(m, v) }
      mode = m
      hasMedia = med
      volumes.clear()
      volumes.addAll(v)
      root = keep
      // A rescan starts only when the chosen root differs from the one last scanned. This avoids
      // repeating a scan that openRoot or rescan has already started.
      if (keep != null && keep.path != scannedRoot) rescan()
    }
  }

  /**
   * Сохранённый корень, если он ещё доступен; иначе первый несъёмный том, иначе первый любой.
   */
  fun pickRoot(saved: String, m: Mode, v: List<Root>): Root? {
    // With full file access, a saved readable directory is used even if it matches no volume.
    // Otherwise the saved path must equal a volume path exactly. For example, "/a" with volumes
    // ["/b"(removable), "/c"] yields "/c".
    if (v.isEmpty()) return null
    if (saved.isNotBlank() && m == Mode.ALL_FILES) {
      val f = File(saved)
      if (f.isDirectory && f.canRead()) return Roots.forPath(context, saved)
    }
    if (saved.isNotBlank()) v.firstOrNull { it.path == saved }?.let { return it }
    return v.firstOrNull { !it.removable } ?: v.firstOrNull()
  }

  fun openRoot(newRoot: Root) {
    root = newRoot
    // The path is saved and a rescan starts unconditionally, even if the same root is opened
    // again.
    prefs.rememberRoot(newRoot.path)
    rescan()
  }

  fun rescan() {
    val r = root ?: return
    // scannedRoot is set synchronously, before the launch, so a refreshAccess running at the same
    // time sees it and does not start a second rescan.
    scannedRoot = r.path
    scope.launch {
      // The tree cache is invalidated and rescanTask runs before the background worker is started.
      withContext(Dispatchers.IO) { tree.invalidate(r.path); rescanTask(r) }
      ScanWorker.start(context, r.path, r.volume)
    }
  }

  fun stopScan() {
    ScanWorker.stop(context)
  }

  /**
   * Skipped when watching is off, when a scan is running, or when the last walk took longer than
   * AUTO_RESCAN_MAX_SEC.
   */
  fun onExternalChange() {
    if (!prefs.watchEnabled) return
    // Идущее сканирование само вызывает изменения на диске.
    if (ScanBus.state.value.running) return
    // Слишком долгий прошлый обход — автоматически не повторяем.
    if (ScanBus.lastWalkSeconds > AUTO_RESCAN_MAX_SEC) return
    rescan()
  }

  fun openPath(path: String) {
    openRoot(Roots.forPath(context, path))
  }

  fun say(text: String) {
    message = text
  }

  /**
   * Fire-and-forget: the block runs on IO, and no result or error is returned to the caller.
   */
  fun io(block: suspend () -> Unit) {
    scope.launch { withContext(Dispatchers.IO) { block() } }
  }

  init {
    // Placed after every property declaration, so all state is initialized before the first access
    // refresh is launched.
    refreshAccess()
  }

  private companion object {
    /**
     * Seconds, compared against ScanBus.lastWalkSeconds in onExternalChange.
     */
    const val AUTO_RESCAN_MAX_SEC = 10.0
  }
}
