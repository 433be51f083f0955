/*
 * Wraps support actions on a given context; copying puts a plain-text clip with the given label on
 * the system clipboard, replacing the clip that was there.
 */
package com.server.auditor.ssh.client.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/**
 * Support helpers of the app.
 */
class HelpCenter(private val context: Context) {

    fun copyToClipboard(label: String, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }
}
