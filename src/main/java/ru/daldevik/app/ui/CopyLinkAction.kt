/*
 * Copies the share link to the Compose clipboard as a plain AnnotatedString.
 */
package ru.daldevik.app.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import ru.daldevik.app.share.ShareProgress

internal class CopyLinkAction(
    private val clipboard: ClipboardManager,
    private val progress: ShareProgress,
) : () -> Unit {
    override fun invoke() {
        // progress.url is read on each click, so the latest URL is copied.
        clipboard.setText(AnnotatedString(progress.url))
    }
}
