/*
 * Shared stateless click listener. It cancels the dialog, which fires any cancel listener, and
 * then dismisses it.
 */
package com.server.auditor.ssh.client.navigation

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
        dialog.dismiss()
    }
}
