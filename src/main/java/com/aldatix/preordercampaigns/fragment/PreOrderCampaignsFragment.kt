/*
 * Lists every pre-order campaign header stored in Realm as cards, and on a card click pushes a
 * PreOrderCampaignLinesFragment for that header's number. The adapter is built once per view
 * creation over a live RealmResults of all headers, with no filter. It uses pageType 2, so each
 * card's width fills the list. The layout is shared with the lines fragment, which also fills
 * rvPreOrderCampaigns.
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
import com.aldatix.managers.TranslationManager
import com.aldatix.models.PreOrderCampaignHeader
import com.aldatix.preordercampaigns.adapter.PreOrderCampaignHeaderAdapter

class PreOrderCampaignsFragment: BaseFragment() {
    private fun loadCampaignHeaders(v: View) {
        // No sort is given, so the cards follow the order in which Realm returns the headers.
        val headers = realm.where(PreOrderCampaignHeader::class.java).findAll()
        val adapter = PreOrderCampaignHeaderAdapter(
            activity!!,
            realm,
            headers,
            2
        ){ headerNo ->
            val detailFragment = PreOrderCampaignLinesFragment.create(headerNo)
            if (detailFragment != null) {
                pushFragment(detailFragment)
            }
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
        val v: View = inflater.inflate(R.layout.fragment_preordercampaigns, container, false)
        loadCampaignHeaders(v)
        return v
    }

    override fun getFragmentTag(): String {
        // This is the same string as PreOrderCampaignLinesFragment.Tag, so both fragments report
        // one tag.
        return "PreOrderCampaignsFragment"
    }

    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override fun onReceivedBasketUpdated() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object CampaignsFactory{
        @JvmStatic
        fun newInstance(): PreOrderCampaignsFragment? =
            PreOrderCampaignsFragment().apply {
                arguments = Bundle().apply {
                    // Only the title is passed, because this fragment reads no other arguments.
                    putString("kFragmentTitle", TranslationManager.translate("PreorderCampaigns"))
                }
            }
    }

}
