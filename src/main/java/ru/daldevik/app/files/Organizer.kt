package ru.daldevik.app.files

import android.content.Context
import android.media.MediaScannerConnection
import android.util.Log
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.daldevik.app.core.Dates
import ru.daldevik.app.data.FileRow

/**
 * Раскладка файлов по папкам год/месяц.
 */
object Organizer {

    private const val TAG = "DiskViewOrganize"

    /** Перенос файла src → dst. */
    data class Move(val fileId: Long, val src: String, val dst: String) {
        val samePlace: Boolean get() = src == dst
    }

    /** Имя папки месяца (1..12). */
    fun monthFolder(month: Int): String {
        val name = if (month in 1..12) Dates.MONTHS_NOM[month - 1] else ""
        return "".format(month, name)
    }

    /** root/год/папка месяца. ts — в секундах. */
    fun targetDir(root: String, ts: Long): String {
        val d = Instant.ofEpochSecond(ts).atZone(ZoneId.systemDefault())
        return root.trimEnd('/') + "/" + d.year + "/" + monthFolder(d.monthValue)
    }

    /** Имя из даты ts и расширения в нижнем регистре. */
    fun datedName(ts: Long, ext: String): String {
        val d = Instant.ofEpochSecond(ts).atZone(ZoneId.systemDefault())
        return DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss").format(d) + ext.lowercase()
    }

    /**
     * Свободное имя: path, затем base_2, base_3... Занятыми считаются пути из
     * [taken] и, при [checkDisk], существующие на диске. Выбранное имя
     * добавляется в [taken].
     */
    fun unique(path: String, taken: MutableSet<String>, checkDisk: Boolean = true): String {
        fun free(p: String) = !taken.contains(p) && (!checkDisk || !File(p).exists())
        if (free(path)) { taken.add(path); return path }
        val dot = path.lastIndexOf('.').takeIf { it > path.lastIndexOf('/') } ?: path.length
        val base = path.substring(0, dot)
        val ext = path.substring(dot)
        var n = 2
        while (true) {
            val cand = "${base}_$n$ext"
            if (free(cand)) { taken.add(cand); return cand }
            n++
        }
    }

    /** План переносов в порядке ts, затем path. Файлы, уже лежащие на своём
     *  месте, не переносятся, но их путь считается занятым.
     *
     *  [rename]=false сохраняет исходное имя файла.
     */
    fun planMoves(
        files: List<FileRow>,
        targetRoot: String,
        rename: Boolean = true,
        checkDisk: Boolean = true,
    ): List<Move> {
        val root = targetRoot.trimEnd('/')
        val taken = HashSet<String>()
        val moves = ArrayList<Move>()

        for (f in files.sortedWith(compareBy(FileRow::ts, FileRow::path))) {
            if (f.path.isEmpty()) continue
            val ext = f.name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
            val newName = if (rename) datedName(f.ts, ext) else f.name
            val dstDir = targetDir(root, f.ts)
            val dst = "$dstDir/$newName"
            if (dst == f.path) { // уже на месте — в занятые
                taken.add(dst)
                continue
            }
            moves.add(Move(f.id, f.path, unique(dst, taken, checkDisk)))
        }
        return moves
    }

    data class Applied(val done: List<Move>, val errors: List<String>)

    /** Выполняет план и передаёт оба пути в MediaScanner.scanFile.
     *  Ошибки собираются по каждому файлу в [Applied.errors].
     */
    fun apply(
        ctx: Context,
        moves: List<Move>,
        cancelled: () -> Boolean = { false },
        onProgress: (Int, Int, String) -> Unit = { _, _, _ -> },
    ): Applied {
        val done = ArrayList<Move>()
        val errors = ArrayList<String>()
        for ((i, m) in moves.withIndex()) {
            if (cancelled()) break
            onProgress(i + 1, moves.size, m.src.substringAfterLast('/'))
            if (m.samePlace) continue
            val src = File(m.src)
            var dst = File(m.dst)
            try {
                dst.parentFile?.mkdirs()
                // Имя из плана могло оказаться занятым к моменту переноса
                if (dst.exists()) dst = File(unique(m.dst, HashSet()))
                // renameTo, иначе copy → сверка размера → delete
                if (!src.renameTo(dst) && !copyThenDelete(src, dst)) {
                    errors.add("${src.name}: не удалось перенести")
                    continue
                }
            } catch (e: Exception) {
                Log.e(TAG, "не перенёс ${m.src}${m.dst}: $e")
                errors.add("${src.name}: $e")
                continue
            }
            try {
                MediaScannerConnection.scanFile(
                    ctx, arrayOf(m.src, dst.absolutePath), null, null,
                )
            } catch (_: Exception) { /* ошибка сканирования не отменяет перенос */ }
            done.add(Move(m.fileId, m.src, dst.absolutePath)) // dst — реально осевшее имя
        }
        return Applied(done, errors)
    }

    private fun copyThenDelete(src: File, dst: File): Boolean = try {
        src.copyTo(dst)
        // A source that can't be deleted would stay beside its copy, so the copy goes instead.
        if (dst.length() == src.length() && src.delete()) {
            true
        } else {
            dst.delete()
            false
        }
    } catch (_: Exception) {
        false
    }

    /** Обратный перенос: [pairs] = (старый путь, новый путь). Файл возвращается
     *  с нового пути на старый; занятое имя получает суффикс.
     *  Возвращает (возвращённые как (новый путь, где файл теперь), ошибки). */
    fun undo(ctx: Context, pairs: List<Pair<String, String>>): Pair<List<Pair<String, String>>, List<String>> {
        val reverted = ArrayList<Pair<String, String>>()
        val errors = ArrayList<String>()
        for ((srcOld, dstNew) in pairs) {
            val src = File(dstNew) // сейчас файл живёт здесь
            if (!src.exists()) {
                errors.add("${src.name}: файла уже нет")
                continue
            }
            try {
                val dst = File(srcOld)
                dst.parentFile?.mkdirs()
                val target = if (dst.exists()) File(unique(srcOld, HashSet())) else dst
                if (!src.renameTo(target) && !copyThenDelete(src, target)) {
                    errors.add("${src.name}: не удалось вернуть")
                    continue
                }
                MediaScannerConnection.scanFile(
                    ctx, arrayOf(dstNew, target.absolutePath), null, null,
                )
                reverted += dstNew to target.absolutePath
            } catch (e: Exception) {
                errors.add("${src.name}: $e")
            }
        }
        return reverted to errors
    }

    /** Удаляет пустые папки под [root] снизу вверх, не больше [limit];
     *  сам [root] не трогает. Возвращает число удалённых папок. */
    fun pruneEmptyDirs(root: String, limit: Int = 5000): Int {
        var removed = 0
        val top = File(root).absoluteFile
        for (d in top.walkBottomUp()) {
            if (removed >= limit || !d.isDirectory || d == top) continue
            val children = d.list() ?: continue
            if (children.isEmpty() && d.delete()) removed++
        }
        return removed
    }
}
