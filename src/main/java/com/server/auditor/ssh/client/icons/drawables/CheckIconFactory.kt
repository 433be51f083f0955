/*
 * Decodes the check icon resource into a new bitmap on each call and wraps it in a drawable bound
 * to the context's resources.
 */
package com.server.auditor.ssh.client.icons.drawables

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import com.server.auditor.ssh.client.R

object CheckIconFactory {
    @JvmStatic
    fun createCheckBitmapDrawable(context: Context): BitmapDrawable =
        BitmapDrawable(context.resources, BitmapFactory.decodeResource(context.resources, R.drawable.ic_group_check))
}
