/*
 * Fills one price-history row from a LastPrice, showing the quantity with its unit code as the
 * title, the document number and date as the description, and the text from getPrice as the price.
 */
package com.aldatix.item.viewholder

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.ViewIds
import com.aldatix.models.LastPrice
import com.aldatix.shared.utils.AppUtils

class ItemPriceViewHolder(val view: View, val context: Activity?) : RecyclerView.ViewHolder(view) {
    @SuppressLint("SetTextI18n")
    fun bind(price: LastPrice) {
        view.findViewById<AppCompatTextView>(ViewIds.tvTitle).text = "${AppUtils.formatQuantity(price.quantity)} ${price.unitCode}"
        // Only the first ten characters of the date string are shown, and a date string shorter
        // than ten characters throws here.
        view.findViewById<AppCompatTextView>(ViewIds.tvDescription).text = "${price.documentNo}, ${price.date.substring(0, 10)}"
        view.findViewById<AppCompatTextView>(ViewIds.tvLastPrice).text = price.getPrice()
    }
}
