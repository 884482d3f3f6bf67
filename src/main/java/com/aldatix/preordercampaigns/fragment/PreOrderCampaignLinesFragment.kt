/*
 * Shows the campaign lines of one pre-order campaign header, whose number arrives in the fragment
 * arguments under "headerNo". The lines are read from Realm sorted by sortOrder. A line is kept
 * only if its item exists, is not deleted or hidden, and offers the line's unit of measure; the
 * kept lines go to PreOrderCampaignLinesAdapter. Tapping a line opens NewItemDetailActivity with
 * the item id, header number and line number. The list and adapter are rebuilt in onCreateView and
 * again on every onResume, so changes made in the detail screen show on return.
 */
package com.aldatix.preordercampaigns.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baktat.blgstuttgart.R
import com.aldatix.base.BaseFragment
import com.aldatix.item.activity.NewItemDetailActivity
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Item
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.preordercampaigns.adapter.PreOrderCampaignLinesAdapter
import io.realm.Sort

class PreOrderCampaignLinesFragment: BaseFragment() {
    var v: View? = null
    private var campaignHeaderNo = ""

    companion object CampaignLinesFactory{
        const val Tag = "PreOrderCampaignsFragment"
        @JvmStatic
        fun create(campaignHeaderNo: String): PreOrderCampaignLinesFragment? =
            PreOrderCampaignLinesFragment().apply {
                // The title is translated once, when the fragment is created, and is stored with
                // the header number in the arguments.
                arguments = Bundle().apply {
                    putString("headerNo", campaignHeaderNo)
                    putString("kFragmentTitle", TranslationManager.translate("PreorderCampaigns"))
                }
            }

        @JvmStatic
        fun newInstance(headerNo: String): PreOrderCampaignLinesFragment? {
            return create(headerNo)
        }
    }

    private fun prepareCampaignLineList(v: View, headerNo: String) {
        val headers = realm.where(PreOrderCampaignLine::class.java).equalTo("headerNo",headerNo).sort("sortOrder",Sort.ASCENDING).findAll()
        val filteredList = arrayListOf<PreOrderCampaignLine>().apply {
            headers.forEach { item ->
                val relatedItems = realm.where(Item::class.java)
                    .equalTo("id", item.itemId)
                    .and()
                    .equalTo("isDeleted", false)
                    .and()
                    .equalTo("isHidden", false)
                    .findFirst()

                if (relatedItems != null) {
                    relatedItems.itemUnitOfMeasures.forEach {
                        // The unit match is case-sensitive, and a line is added once for each
                        // matching unit, so duplicate unit codes repeat the line in the list.
                        if (item.unitOfMeasureCode.equals(it.code, false)) {
                            add(item)
                        }
                    }
                }
            }
        }
        // The trailing lambda receives the tapped line and starts the item detail screen for it.
        val adapter = PreOrderCampaignLinesAdapter(
            filteredList,
            realm,
            activity!!
        ){it ->
            val intent = Intent(activity, NewItemDetailActivity::class.java)
            // These three extras are read under these exact keys by the detail activity, so
            // renaming them here alone breaks the handoff.
            intent.putExtra("selectedItemId", it.itemId)
            intent.putExtra("HeaderNo", it.headerNo)
            intent.putExtra("LineNo", it.lineNo)
            startActivity(intent)
        }
        val recyclerView: RecyclerView = v.findViewById(R.id.rvPreOrderCampaigns)
        recyclerView.layoutManager =
            LinearLayoutManager(
                activity!!.applicationContext
            )
        recyclerView.adapter = adapter

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        v = inflater.inflate(R.layout.fragment_preordercampaigns, container, false)

        val args = arguments
        if (args != null) {
            campaignHeaderNo = args.getString("headerNo", "")
            prepareCampaignLineList(v!!, campaignHeaderNo)
        }
        return v
    }

    override fun getFragmentTag(): String {
        return Tag
    }

    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override fun onReceivedBasketUpdated() {

    }

    override fun onResume() {
        super.onResume()
        // v is set only in onCreateView, so this skips the rebuild before a view exists; on first
        // display the list is built twice, once there and once here.
        if (v != null) {
            prepareCampaignLineList(v!!, campaignHeaderNo)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
