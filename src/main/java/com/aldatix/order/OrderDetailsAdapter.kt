/*
 * RecyclerView adapter that lists posted lines and reports taps to an optional listener. Assigning
 * lines refreshes the list, getItemViewType picks a layout per line, onCreateViewHolder inflates
 * it, and onBindViewHolder binds the line with isOrder and attaches the tap handler. Null entries
 * are counted but left unbound.
 */
package com.aldatix.order

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.baktat.blgstuttgart.R
import com.aldatix.models.PostedLine
import com.aldatix.shared.viewHolder.LineViewHolder

class OrderDetailsAdapter(val isOrder: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    //region Variables
    var delegate: LineClickListener? = null
    var lines: List<PostedLine?>? = null
        set(value) {
            field = value
            // Every assignment, even of the same list, redraws all rows, since no diff is
            // computed.
            notifyDataSetChanged()
        }
    //endregion

    //region Overrides
    override fun getItemCount(): Int {
        return if (lines != null) {
            lines!!.size
        } else {
            0
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (lines != null) {
            val f= lines!![position]
            if (f != null) {
                // Only a parentLineNo of exactly 0 gives the sales-line layout; null or any other
                // value, such as 3, is shown as a deposit row.
                if (f.parentLineNo == null || f.parentLineNo != 0) {
                    LineViewHolder.ViewType.Deposit.value
                }
                else {
                    LineViewHolder.ViewType.Line.value
                }
            }
            else {
                super.getItemViewType(position)
            }
        } else {
            super.getItemViewType(position)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (lines != null) {
            val f = lines!![position]
            if (f != null) {

                if (holder is LineViewHolder) {
                    holder.bind(f, isOrder)
                }

                // Set on each bind, replacing the previous line's handler; delegate is read at tap
                // time, so a later assignment still takes effect.
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        if (delegate != null) {
                            delegate!!.onLineClick(f)
                        }
                    }
                })
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == LineViewHolder.ViewType.Line.value) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_salesline, parent, false)
            LineViewHolder(view)
        } else {
            // Any view type other than Line's value gets the deposit layout.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_line_deposit, parent, false)
            LineViewHolder(view)
        }

    }
    //endregion

    interface LineClickListener {
        fun onLineClick(line: PostedLine)
    }
}
