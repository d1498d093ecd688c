/*
 * Suspending wrapper that passes its arguments straight to decodeForScreen and returns that bitmap
 * or null.
 */
package ru.daldevik.app.ui

import android.content.Context
import android.graphics.Bitmap

import ru.daldevik.app.data.FileRow

internal suspend fun photoPageDecode(ctx: Context, row: FileRow, screen: Int): Bitmap? =
    decodeForScreen(ctx, row, screen)
