/*
 * Lists price groups, one row per unit of measure, using the shared single-line layout. For each
 * row, the holder's bindPriceGroup shows the unit code as a header above a nested list of that
 * unit's prices. The activity passed in goes to every holder so that a selection can return to the
 * previous screen.
 */
package com.aldatix.item.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.baktat.blgstuttgart.R
import com.aldatix.models.PricesListWithMeasureCode

import java.util.ArrayList

class NewItemPriceGroupAdapter(var prices: ArrayList<PricesListWithMeasureCode>, var context: Activity, private var baseUnitOfMeasureName: String) : RecyclerView.Adapter<ItemPriceGroupViewHolder>() {
    override fun getItemCount(): Int {
        return prices.size
    }

    override fun onBindViewHolder(holder: ItemPriceGroupViewHolder, position: Int) {

        holder.bindPriceGroup(prices, baseUnitOfMeasureName, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemPriceGroupViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.component_single_line_default, parent, false)

        return ItemPriceGroupViewHolder(view, context)
    }
}
