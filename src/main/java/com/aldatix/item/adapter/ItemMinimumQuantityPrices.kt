/*
 * Lists the minimum-quantity price tiers of a single unit of measure, reusing the extra-list row
 * layout. Size and elements are read from the Realm result set each time they are needed. Each
 * bound row shows a tier's minimum quantity, the unit code given at construction, and the tier
 * price.
 */
package com.aldatix.item.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.baktat.blgstuttgart.R
import com.aldatix.models.Prices
import com.aldatix.models.UnitOfMeasure
import com.aldatix.shared.utils.AppUtils

import io.realm.RealmResults

class ItemMinimumQuantityPrices(private val minimumQuantityPrices: RealmResults<Prices>, private val unitOfMeasure: UnitOfMeasure) : RecyclerView.Adapter<ItemMinimumQuantityPrices.ViewHolder>() {
    override fun getItemCount(): Int {
        return minimumQuantityPrices.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Realm can return null for an index, and for such a position bind is not called at all.
        minimumQuantityPrices[position]?.let { holder.bind(it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_item_detail_extra_lists, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(prices: Prices) {
            val txtQuantity = view.findViewById<TextView>(R.id.txtQuantity)
            val tvName = view.findViewById<TextView>(R.id.tvName)
            val txtDescription = view.findViewById<TextView>(R.id.txtDescription)
            txtQuantity.text = AppUtils.formatQuantity(prices.minimumQuantity.toDouble())
            // Every row gets the same code, because the adapter serves exactly one unit of
            // measure.
            tvName.text = unitOfMeasure.code
            txtDescription.text = AppUtils.formatPrice(prices.price.toDouble())

        }

    }
}
