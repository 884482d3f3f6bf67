/*
 * Shows the items of pre-order campaign lines as product rows. The constructor resolves each
 * line's itemId to an Item in the given Realm once. This keeps items in the same order as lines,
 * so row i pairs lines[i] with items[i]. Binding fills the image, id and name and toggles the
 * new-item tag. A row whose item was not found is blanked instead.
 */
package com.aldatix.preordercampaigns.adapter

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
import com.aldatix.models.PreOrderCampaignLine
import io.realm.Realm
import io.realm.RealmList

class ItemsAdapterWithNewDesign(val lines: RealmList<PreOrderCampaignLine>, realm: Realm): RecyclerView.Adapter<ItemsAdapterWithNewDesign.NewDesignViewHolder>() {

    /**
     * Filled only in init, one entry per line in order, so later changes to lines do not reach
     * this list or the item count.
     */
    val items = RealmList<Item>()

    init {
        for (line in lines) {
            // findFirst returns the first Item whose id equals the line's itemId, or null when
            // none matches.
            items.add(realm.where(Item::class.java).equalTo("id", line.itemId).findFirst())
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: NewDesignViewHolder, i: Int) {
        // A row is bound only when both its line and its item exist. Otherwise the holder gets
        // a blank content.
        lines[i]?.let { line -> items[i]?.let { holder.bind(it, line) } ?: clearRow(holder) }
    }

    /**
     * Runs when the line exists but its item is missing. It blanks the image, id and name and
     * hides the new-item tag, so a recycled row shows nothing of its previous item.
     */
    private fun clearRow(holder: NewDesignViewHolder) {
        holder.itemView.findViewById<AppCompatImageView>(R.id.imgItemImage).setImageDrawable(null)
        holder.itemView.findViewById<AppCompatTextView>(R.id.tvItemId).text = ""
        holder.itemView.findViewById<AppCompatTextView>(R.id.tvItemName).text = ""
        holder.itemView.findViewById<LinearLayout>(R.id.layoutNewItemTag).visibility = View.GONE
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): NewDesignViewHolder {
        val inflatedView = LayoutInflater.from(parent.context)
            .inflate(R.layout.listitem_product_quick_actions, parent, false)
        return NewDesignViewHolder(inflatedView)
    }

    inner class NewDesignViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val view: View = itemView
        fun bind(item: Item, line: PreOrderCampaignLine) {
            val imgItemImage = view.findViewById<AppCompatImageView>(R.id.imgItemImage)
            val tvItemId = view.findViewById<AppCompatTextView>(R.id.tvItemId)
            val tvItemName = view.findViewById<AppCompatTextView>(R.id.tvItemName)
            val layoutCampaignTag = view.findViewById<LinearLayout>(R.id.layoutCampaignTag)
            val layoutNewItemTag = view.findViewById<LinearLayout>(R.id.layoutNewItemTag)

            ImageManager.loadImage(imgItemImage, item.visual)
            // Shows the item's own id, which equals the line's itemId for any item found by the
            // lookup in init.
            tvItemId.text = item.id
            tvItemName.text = item.name

            // The tag is shown for a new item and hidden otherwise, so a recycled row is set
            // again on every bind.
            layoutNewItemTag.visibility = if (item.isNew) View.VISIBLE else View.GONE

        }
    }
}
