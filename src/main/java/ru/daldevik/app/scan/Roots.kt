/*
 * Lists mounted storage volumes as Root values with internal storage first, maps any path to the
 * volume that contains it, and lists visible subfolders. Every volumes call queries StorageManager
 * again, and primary and forPath both go through it.
 */
package ru.daldevik.app.scan

import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.MediaStore
import java.io.File

/** Обнаружение корней хранилища. Берём ТОЛЬКО mounted/mounted_ro тома. */
object Roots {

    /** Все смонтированные хранилища, внутреннее первым. */
    fun volumes(ctx: Context): List<Root> {
        val sm = ctx.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        return sm.storageVolumes
            .filter { it.state == Environment.MEDIA_MOUNTED || it.state == "mounted_ro" }
            .mapNotNull { v ->
                val dir = v.directory ?: return@mapNotNull null
                Root(path = dir.absolutePath,
                     title = title(ctx, v),
                     removable = v.isRemovable,
                     volume = v.mediaStoreVolumeName ?: MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }
            .sortedBy { it.removable } // false(внутренний) → true(съёмный)
    }

    /**
     * Returns null when nothing is mounted, and queries the volumes twice when there is no
     * internal one.
     */
    fun primary(ctx: Context): Root? = volumes(ctx).firstOrNull { !it.removable } ?: volumes(ctx).firstOrNull()

    /** Найти корень, содержащий путь; самый длинный совпавший путь тома выигрывает. */
    fun forPath(ctx: Context, path: String): Root {
        // For example, "/storage/emulated/0/" becomes "/storage/emulated/0".
        val p = File(path).absolutePath.trimEnd(File.separatorChar)
        // Adding the separator stops "/storage/AB" from matching "/storage/ABCD".
        val best = volumes(ctx).filter { p == it.path || p.startsWith(it.path + File.separator) }
            .maxByOrNull { it.path.length }
        // A path that is the volume root gets the volume's title; any other path gets its own
        // folder name.
        val title = File(p).name.ifEmpty { p }.let { if (best != null && best.path == p) best.title else it }
        // A path with no matching volume is treated as non-removable on the primary external
        // volume.
        return Root(p, title, best?.removable ?: false, best?.volume ?: MediaStore.VOLUME_EXTERNAL_PRIMARY)
    }

    private fun title(ctx: Context, vol: android.os.storage.StorageVolume): String = when {
        !vol.isRemovable -> "Внутренняя память"
        else -> runCatching { vol.getDescription(ctx) }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Съёмный носитель"
    }

    /** Подпапки каталога, кроме скрытых и нечитаемых, по имени. */
    fun subdirs(dir: File): List<File> =
        dir.listFiles()?.filter { it.isDirectory && !it.name.startsWith(".") && it.canRead() }
            ?.sortedBy { it.name.lowercase() } ?: emptyList()
}
