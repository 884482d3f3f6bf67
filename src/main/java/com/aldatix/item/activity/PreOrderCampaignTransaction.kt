/*
 * Fills the pre-order campaign section of the item detail screen inside a Realm transaction. It
 * queries campaign lines for the item and keeps those whose unit code matches one of the item's
 * units. If any match, it binds them to an adapter whose callback adds the chosen line and
 * quantity to the basket; otherwise it hides the section.
 */
package com.aldatix.item.activity

import android.view.View
import com.aldatix.item.adapter.PreOrderCampaignLineAdapterForItem
import com.aldatix.models.Item
import com.aldatix.models.PreOrderCampaignLine
import io.realm.Realm

class PreOrderCampaignTransaction(private val item: Item, private val activity: NewItemDetailActivity) :
    Realm.Transaction {
    override fun execute(realm: Realm) {
        // The query goes through the activity's Realm, not the realm parameter of execute.
        val preOrderCampaignLineItems = activity.realm.where(
            PreOrderCampaignLine::class.java
        ).equalTo("itemId", item.id)
            .findAll()

        val preOrderCampaignLines: ArrayList<PreOrderCampaignLine> =
            ArrayList()

        for (preOrderCampaignLine in preOrderCampaignLineItems) {
            // A line is added once for each item unit whose code equals its unitOfMeasureCode.
            for (itemUnitOfMeasure in item.itemUnitOfMeasures) {
                if (preOrderCampaignLine.unitOfMeasureCode.equals(itemUnitOfMeasure.code)) {
                    preOrderCampaignLines.add(preOrderCampaignLine)
                }
            }
        }

        if (preOrderCampaignLines.isNotEmpty()) {
            val lineNo = activity.lineNo
            val preOrderCampaignLineAdapter = PreOrderCampaignLineAdapterForItem(
                preOrderCampaignLines,
                lineNo,
                activity.headerNo!!,
                activity.realm,
                item,
                activity,
            ) { line, qty -> activity.addItemToBasketWithCampaign(qty, line, item.itemUnitOfMeasures) }
            activity.binding.rvPreOrderCampaigns.adapter = preOrderCampaignLineAdapter
        } else {
            activity.binding.layoutPreOrderCampaignsForItemDetail.visibility = View.GONE
        }

    }
}
