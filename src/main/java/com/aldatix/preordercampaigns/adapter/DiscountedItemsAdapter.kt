/*
 * Shows campaigns as cards in a RecyclerView and refills a card each time it is bound. For each
 * campaign, binding looks up the campaign's item through the Realm passed in. It then shows the
 * campaign id, the item name and image, the comment and both prices. A tap on the card hands the
 * campaign to the caller's callback.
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
import com.aldatix.models.Campaign
import com.aldatix.shared.utils.AppUtils
import io.realm.Realm
import io.realm.RealmList

/**
 * The campaigns list is read at each bind, so changes to it appear only after the caller notifies
 * the adapter.
 */
class DiscountedItemsAdapter(
    private var realm: Realm,
    private var isListed: Boolean,
    val campaigns: RealmList<Campaign>,
    private val onItemClickListener: (Campaign) -> Unit
) : RecyclerView.Adapter<DiscountedItemsAdapter.ViewHolder>() {



    override fun getItemCount(): Int { return campaigns.size }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = campaigns[position]
        item?.let { holder.bind(it) }
        // The listener is set again on each bind and replaces the one a recycled card held, so a
        // tap reports the campaign the card now shows.
        item?.let {holder.layoutItemCard.setOnClickListener{onItemClickListener(item)}}
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.listitem_campaign_item_card, parent, false)
        return ViewHolder(inflatedView)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val view: View = itemView
        /**
         * Found once per holder and reused by onBindViewHolder to attach the click listener.
         */
        val layoutItemCard: LinearLayout = itemView.findViewById(R.id.layoutItemCard)
        @SuppressLint("SetTextI18n")
        fun bind(campaign: Campaign) {
            val imgItemImage = view.findViewById<AppCompatImageView>(R.id.imgItemImage)
            val tvItemPrice = view.findViewById<AppCompatTextView>(R.id.tvItemPrice)
            val tvNewPrice = view.findViewById<AppCompatTextView>(R.id.tvNewPrice)
            val tvItemId = view.findViewById<AppCompatTextView>(R.id.tvItemId)
            val tvItemName = view.findViewById<AppCompatTextView>(R.id.tvItemName)
            val tvItemDescription = view.findViewById<AppCompatTextView>(R.id.tvItemDescription)
            // Only the name and image come from this item lookup in the adapter's Realm; the id,
            // comment and prices come from the campaign itself.
            val item = campaign.getItem(realm)
            tvItemId.text = "#${campaign.itemId}"
            tvItemName.text = item.name
            tvItemDescription.text = campaign.comment
            // Visibility is set on every bind, so a recycled card shows its description again
            // for later campaigns that do have a comment.
            tvItemDescription.visibility = if (campaign.comment.isNullOrEmpty()) View.GONE else View.VISIBLE
            ImageManager.loadImage(imgItemImage, item.visual)
            tvItemPrice.text = AppUtils.formatPrice(campaign.salesPrice)
            tvNewPrice.text = AppUtils.formatPrice(campaign.campaignPrice)
        }
    }
}
