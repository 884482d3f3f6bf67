/*
 * Binds pre-order campaign headers from a live Realm result into cards, each showing the header's
 * name, its number and a horizontal strip of item images. For each bound header, bind looks the
 * header up again by its number. It keeps only the campaign lines whose item exists, is not
 * deleted and offers the line's unit of measure, then looks those items up again to build the
 * image list. pageType decides which card dimension is stretched to fill the parent. Card clicks
 * go through HeaderCardClickListener, which calls onHeaderCardClickListener with the header
 * number.
 */
package com.aldatix.preordercampaigns.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baktat.blgstuttgart.R
import com.aldatix.models.Item
import com.aldatix.models.PreOrderCampaignHeader
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.shared.views.TranslatableTextView
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults

class PreOrderCampaignHeaderAdapter (
    private val context: Activity,
    private val realm: Realm,
    private val headerList: RealmResults<PreOrderCampaignHeader>,
    private val pageType: Int,
    internal val onHeaderCardClickListener: (headerNo: String) -> Unit
    ): RecyclerView.Adapter<PreOrderCampaignHeaderAdapter.ViewHolder>() {

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val layoutHeaderCard: LinearLayout = view.findViewById(R.id.layoutHeaderCard)

        @SuppressLint("SetTextI18n")
        fun bind(header: PreOrderCampaignHeader) {
            val headerNameText = view.findViewById<AppCompatTextView>(R.id.tvCampaignHeaderName)
            val headerNoText = view.findViewById<AppCompatTextView>(R.id.tvHeaderNo)
            val itemsRecyclerView: RecyclerView = view.findViewById(R.id.rvItemsImage)
            val itemCountText: AppCompatTextView = view.findViewById(R.id.tvItemCount)
            val itemTagText: TranslatableTextView = view.findViewById(R.id.tvItemTag)
            val layoutParams = layoutHeaderCard.layoutParams

            // pageType 1 stretches the card's height and 2 stretches its width to the parent; any
            // other value leaves the inflated layout params unchanged.
            when (pageType) {
                1 -> {
                    layoutParams?.height = LinearLayout.LayoutParams.MATCH_PARENT
                }
                2 -> {
                    layoutParams?.width = LinearLayout.LayoutParams.MATCH_PARENT
                }
            }
            layoutHeaderCard.layoutParams = layoutParams
            headerNameText.text = header.name
            headerNoText.text = "#${header.no}"

            // The lines are read from this lookup by number, not from the bound object; if no
            // header matches, both lists stay empty and the card is hidden below.
            val headerItems = realm.where(PreOrderCampaignHeader::class.java).equalTo("no",header.no!!).findFirst()
            val filteredList = mutableListOf<PreOrderCampaignLine>().apply {
                headerItems?.preOrderCampaignLines?.forEach { item ->
                    val relatedItems = Item.getItemsQuery(realm, false)
                        .beginGroup()
                        .equalTo("id", item.itemId)
                        .and()
                        .equalTo("isDeleted", false)
                        .endGroup()
                        .findFirst()
                    if (relatedItems != null) {
                        relatedItems.itemUnitOfMeasures.forEach {
                            // The match is case-sensitive, and the line is added once per matching
                            // unit, so an item that lists the same code twice adds the line twice.
                            if (item.unitOfMeasureCode.equals(it.code, false)) {
                                add(item)
                            }
                        }
                    }
                }
            }
            // There is one Item per kept line, so an item used by two lines appears twice in the
            // image strip and in the count.
            val itemImages = RealmList<Item>().apply {
                filteredList.forEach {
                    val foundItem =
                        Item.getItemsQuery(realm, false)
                            .beginGroup()
                            .equalTo("isDeleted", false)
                            .and()
                            .equalTo("id", it.itemId)
                            .endGroup()
                            .findFirst()
                    if (foundItem != null) {
                        add(foundItem)
                    }
                }
            }
            // Only the first five item images are shown; the rest are counted
            val itemImageAdapter = ItemImageAdapter(itemImages.take(5))
            itemsRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            itemsRecyclerView.adapter = itemImageAdapter

            // With 7 images, 5 are shown and the counter reads "+ 2"; with 5 or fewer, the counter
            // and its tag are hidden.
            if (itemImages.size > 5) {
                itemCountText.text = "+ ${itemImages.size - 5}"
                itemCountText.visibility = View.VISIBLE
                itemTagText.visibility = View.VISIBLE
            } else {
                itemCountText.visibility = View.GONE
                itemTagText.visibility = View.GONE
            }

            // A header with no matching items still takes a list position, but its card is hidden.
            layoutHeaderCard.visibility = if (itemImages.size == 0) View.GONE else View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return headerList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null entry at this position leaves the holder unbound and without a new click
        // listener.
        val headerItem = headerList[position] ?: return
        holder.bind(headerItem)
        // Holders are reused, so a new listener is set on every bind to tie the click to the
        // header now at this position.
        holder.layoutHeaderCard.setOnClickListener(HeaderCardClickListener(headerItem, this, holder))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.listitem_campaign_header_card, parent, false)
        return ViewHolder(view)
    }
}
