/*
 * Shared stateless click listener. It cancels the dialog it is attached to, which also closes it.
 */
package com.server.auditor.ssh.client.navigation

import android.content.DialogInterface

internal object NegativeButtonListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
