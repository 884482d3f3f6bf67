/*
 * Shows new items as cards in the same layout as campaign cards, each filled from the item itself
 * with no Realm lookup. A tap passes the item's id and the code of its sales unit of measure to
 * the caller's callback. The old-price view is always hidden, and the new-price view shows the
 * unit's price or a dash.
 */
package com.aldatix.preordercampaigns.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.baktat.blgstuttgart.R
import com.aldatix.managers.ImageManager
import com.aldatix.models.Item
import com.aldatix.shared.utils.AppUtils
import io.realm.RealmList

class NewItemsAdapter(
    private val newItems: RealmList<Item>,
    private val onItemClickListener: (String, String) -> Unit
) : RecyclerView.Adapter<NewItemsAdapter.ViewHolder>() {

    override fun getItemCount(): Int { return newItems.size }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = newItems[position]
        item?.let { holder.bind(it) }
        // Set again on each bind so a recycled card reports the item it now shows.
        item?.let {holder.layoutItemCard.setOnClickListener{ onItemClickListener(item.id, item.objSalesunitOfMeasure.code) }}
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.listitem_campaign_item_card, parent, false)
        return ViewHolder(inflatedView)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val view: View = itemView
        val layoutItemCard: LinearLayout = itemView.findViewById(R.id.layoutItemCard)
        @SuppressLint("SetTextI18n")
        fun bind(item: Item) {
            val imgItemImage = view.findViewById<AppCompatImageView>(R.id.imgItemImage)
            val tvItemPrice = view.findViewById<AppCompatTextView>(R.id.tvItemPrice)
            val tvNewPrice = view.findViewById<AppCompatTextView>(R.id.tvNewPrice)
            val tvItemId = view.findViewById<AppCompatTextView>(R.id.tvItemId)
            val tvItemName = view.findViewById<AppCompatTextView>(R.id.tvItemName)
            val tvItemDescription = view.findViewById<AppCompatTextView>(R.id.tvItemDescription)

            ImageManager.loadImage(imgItemImage, item.visual)
            // The id gets a # prefix, so id 1042 shows as #1042.
            tvItemId.text = "#${item.id}"
            tvItemName.text = item.name
            tvItemDescription.text = item.description

            // Hidden when empty and shown otherwise, so a recycled card keeps the description for an item
            // that has one.
            tvItemDescription.visibility = if (item.description.isNullOrEmpty()) View.GONE else View.VISIBLE

            // Hidden on every bind because this card shows a single price, in tvNewPrice.
            tvItemPrice.visibility = View.GONE
            // -99.0 means no price is known
            item.objSalesunitOfMeasure.price.takeIf { it != -99.0 } ?.let { tvNewPrice.text = AppUtils.formatPrice(it) } ?: run { tvNewPrice.text = "-" }
        }
    }
}
