/*
 * Recolors the positive and negative buttons of an AlertDialog with palette_blue, resolved from
 * the given context, each time the dialog is shown.
 */
package com.server.auditor.ssh.client.navigation

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import androidx.core.content.ContextCompat
import com.server.auditor.ssh.client.R

internal class ButtonColorListener(private val dialog: AlertDialog, private val context: Context) :
    DialogInterface.OnShowListener {
    /**
     * Waits for the show event, when the buttons exist. Before that, getButton returns null. It
     * uses the stored dialog, not the callback argument.
     */
    override fun onShow(shownDialog: DialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
            ContextCompat.getColor(
                context,
                R.color.palette_blue
            )
        )
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
            ContextCompat.getColor(
                context,
                R.color.palette_blue
            )
        )
    }
}
