/*
 * Shows a list of deposit references, one row each, in the shared extra-list row layout. The
 * adapter keeps the given list and reads its size and elements when asked. onCreateViewHolder
 * inflates a row, and onBindViewHolder hands the reference at that position to the holder, which
 * fills three text fields.
 */
package com.aldatix.item.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.baktat.blgstuttgart.R
import com.aldatix.models.DepositReference
import com.aldatix.models.Item
import com.aldatix.shared.utils.AppUtils

import java.util.ArrayList

class ItemDepositAdapter(private val depositReferences: ArrayList<DepositReference>) : RecyclerView.Adapter<ItemDepositAdapter.DepositReferenceViewHolder>() {
    override fun getItemCount(): Int {
        return depositReferences.size
    }

    override fun onBindViewHolder(holder: DepositReferenceViewHolder, position: Int) {
        holder.bind(depositReferences[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DepositReferenceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_item_detail_extra_lists, parent, false)
        return DepositReferenceViewHolder(view)
    }

    inner class DepositReferenceViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(reference: DepositReference) {
            // The quantity comes from the reference itself, but the name and the sales-unit price
            // come from the linked item.
            val item: Item = reference.deopositItem
            val txtQuantity = view.findViewById<TextView>(R.id.txtQuantity)
            val tvName = view.findViewById<TextView>(R.id.tvName)
            val txtDescription = view.findViewById<TextView>(R.id.txtDescription)
            txtQuantity.text = AppUtils.formatQuantity(reference.quantity.toDouble())
            tvName.text = item.name
            txtDescription.text = AppUtils.formatPrice(item.salesUnitOfMeasure.price)
        }

    }
}
