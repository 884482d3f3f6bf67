/*
 * Forwards a click on a campaign header card to the adapter's onHeaderCardClickListener with that
 * header's number, which must be non-null when the click happens.
 */
package com.aldatix.preordercampaigns.adapter

import android.view.View
import com.aldatix.models.PreOrderCampaignHeader

internal class HeaderCardClickListener(
    private val header: PreOrderCampaignHeader,
    private val adapter: PreOrderCampaignHeaderAdapter,
    private val holder: PreOrderCampaignHeaderAdapter.ViewHolder
): View.OnClickListener {
    override fun onClick(v: View) {
        adapter.onHeaderCardClickListener(header.no!!)
    }
}
