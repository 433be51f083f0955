/*
 * Base for list rows that draw one item together with its selection state.
 */
package com.server.auditor.ssh.client.ui.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: T, isSelected: Boolean)
}
