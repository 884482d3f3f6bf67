/*
 * Lists last prices from a Realm result set in the last-prices row layout. Binding each row is
 * left to ItemPriceViewHolder, which is built with null as its second argument.
 */
package com.aldatix.item.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.baktat.blgstuttgart.R
import com.aldatix.item.viewholder.ItemPriceViewHolder
import com.aldatix.models.LastPrice

import io.realm.RealmResults

class LastPricesAdapter(private val lastPrices: RealmResults<LastPrice>) : RecyclerView.Adapter<ItemPriceViewHolder>() {
    override fun getItemCount(): Int {
        return lastPrices.size
    }

    override fun onBindViewHolder(holder: ItemPriceViewHolder, position: Int) {
        // A null element at a position makes the bind throw a NullPointerException; it is not
        // skipped.
        val v = lastPrices[position] ?: throw NullPointerException()
        holder.bind(v)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemPriceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_last_prices, parent, false)
        return ItemPriceViewHolder(view, null)
    }
}
