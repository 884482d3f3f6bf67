/*
 * Lists the prices of one unit of measure inside a price-group row. Each row is bound with
 * bindPrices, and taps are reported by position to the onSelectPriceGroupPrices callback.
 */
package com.aldatix.item.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.baktat.blgstuttgart.R
import com.aldatix.models.Prices
import com.aldatix.models.UnitOfMeasure

import java.util.ArrayList

class NewItemPriceGroupPricesAdapter(var prices: ArrayList<Prices>, var context: Activity, var unitOfMeasure: UnitOfMeasure, private var baseUnitOfMeasureName: String, var onSelectPriceGroupPrices: ((Int) -> Unit)) : RecyclerView.Adapter<ItemPriceGroupViewHolder>() {

    override fun getItemCount(): Int {
        return prices.size
    }

    override fun onBindViewHolder(holder: ItemPriceGroupViewHolder, position: Int) {

        holder.bindPrices(prices, unitOfMeasure, baseUnitOfMeasureName, position)
        // The listener is set on the single-line area and replaced on every bind, so a recycled
        // holder reports the position from its latest bind.
        val layoutLineHeader = holder.singleLineLayout
        layoutLineHeader.setOnClickListener {
            onSelectPriceGroupPrices(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemPriceGroupViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.component_single_line_default, parent, false)

        return ItemPriceGroupViewHolder(view, context)
    }
}
