/*
 * Passes a copy request straight to HelpCenter, which puts the text on the clipboard.
 */
package com.server.auditor.ssh.client.interactors.trial

import com.server.auditor.ssh.client.app.HelpCenter

class SupportEmailInteractor(private val helpCenter: HelpCenter) {
    fun copyToClipboard(label: String, text: String) = helpCenter.copyToClipboard(label, text)
}
