/*
 * Decides how much storage access the app has and builds what is needed to ask for more. For the
 * narrower level, it lists and checks runtime media permissions; for full access, it builds
 * settings-screen intents. mode() reports the current level by asking
 * Environment.isExternalStorageManager.
 */
package ru.daldevik.app.files

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.ContextCompat

object Access {
    val canAskAllFiles: Boolean
        get() = true

    fun mode(): Mode = if (canAskAllFiles && Environment.isExternalStorageManager())
        Mode.ALL_FILES else Mode.MEDIA_ONLY

    /**
     * The request list adds ACCESS_MEDIA_LOCATION, which hasMedia does not require, so a refused
     * location grant alone still leaves media access counted as granted.
     */
    fun mediaPermissions(): Array<String> {
        val list = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list += Manifest.permission.READ_MEDIA_IMAGES
            list += Manifest.permission.READ_MEDIA_VIDEO
        } else {
            list += Manifest.permission.READ_EXTERNAL_STORAGE
        }
        list += Manifest.permission.ACCESS_MEDIA_LOCATION
        return list.toTypedArray()
    }

    fun hasMedia(ctx: Context): Boolean {
        val required = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        else
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        return required.all {
            ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun hasMediaLocation(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_MEDIA_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * Targets this package's own all-files access page; allFilesFallbackIntent opens the general
     * settings list without a package URI.
     */
    fun allFilesIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:" + ctx.packageName))

    fun allFilesFallbackIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
}
