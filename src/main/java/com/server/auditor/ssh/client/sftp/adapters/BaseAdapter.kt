/*
 * Base for adapters that track selection by position; subclasses fill selectedPositions, and a
 * position that was never set reads as not selected.
 */
package com.server.auditor.ssh.client.sftp.adapters

import android.util.SparseBooleanArray
import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    protected val selectedPositions = SparseBooleanArray()

    fun isPositionSelected(position: Int): Boolean = selectedPositions.get(position)
}
