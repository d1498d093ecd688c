/*
 * Builds a plain-text ACTION_SEND intent carrying the share URL, shows it through a system
 * chooser, then closes.
 */
package ru.daldevik.app.ui

import android.content.Context
import android.content.Intent

import ru.daldevik.app.share.ShareProgress

/** Открывает системный лист «Поделиться» со ссылкой, затем закрывает диалог. */
internal class ShareLinkAction(
    private val context: Context,
    private val onClose: () -> Unit,
    private val progress: ShareProgress,
) : () -> Unit {
    override fun invoke() {
        // The URL goes in EXTRA_TEXT, so any app that accepts plain text can receive it.
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, progress.url)
        }
        // NEW_TASK lets this start from a non-Activity Context, which would otherwise throw.
        context.startActivity(
            Intent.createChooser(send, "Отправить ссылку").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        // Runs as soon as the chooser is launched, not after a target is picked.
        onClose()
    }
}
