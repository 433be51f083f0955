/*
 * A plain holder for a member row; it binds nothing itself.
 */
package com.server.auditor.ssh.client.navigation

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
