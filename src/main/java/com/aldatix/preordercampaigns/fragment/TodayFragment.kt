/*
 * Builds a screen of three horizontal lists, pre-order campaign headers, new items and discounted
 * campaign items, each read from Realm once in onCreateView and bound to its RecyclerView in the
 * inflated layout. A section whose list is empty has its whole layout set to GONE instead of
 * getting an adapter. Tapping a header pushes a campaign lines fragment, while tapping an item
 * opens NewItemDetailActivity with "selectedItemId" and "unitOfMeasureCode" extras. The three
 * IsNull flags start true and are only ever set to false, when their section gets data.
 */
package com.aldatix.preordercampaigns.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baktat.blgstuttgart.R
import com.aldatix.base.BaseFragment
import com.aldatix.customprice.DiscountedAndNewSectionsBinding
import com.aldatix.items.fragment.ItemsFragment
import com.aldatix.item.activity.NewItemDetailActivity
import com.aldatix.models.Campaign
import com.aldatix.models.Item
import com.aldatix.models.PreOrderCampaignHeader
import com.aldatix.preordercampaigns.adapter.DiscountedItemsAdapter
import com.aldatix.preordercampaigns.adapter.NewItemsAdapter
import com.aldatix.preordercampaigns.adapter.PreOrderCampaignHeaderAdapter
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.KotlinUtils
import io.realm.RealmList
import io.realm.RealmResults
import io.realm.Sort

class TodayFragment : BaseFragment() {
    private lateinit var binding: DiscountedAndNewSectionsBinding

    /**
     * Holds the Realm query result for campaign headers, filled by prepareCampaignHeaderList.
     */
    private var headerList: RealmResults<PreOrderCampaignHeader>? = null
    /**
     * Reused buffer that is cleared and refilled on each call, so repeated calls do not pile up
     * entries.
     */
    private var campaigns: RealmList<Campaign> = RealmList<Campaign>()
    private val newItems: RealmList<Item> = RealmList<Item>()

    private var campaignsIsNull = true
    private var newItemsIsNull = true
    private var headerListIsNull = true

    private fun prepareCampaignHeaderList(v: View?) {
        // Headers are ordered by their sortOrder field, lowest first, which is the order the
        // adapter shows them.
        headerList = realm.where(PreOrderCampaignHeader::class.java).sort("sortOrder", Sort.ASCENDING).findAll()

        // A null or empty result hides layoutPreOrderCampaigns, so the section never shows with no
        // rows.
        if (headerList != null && !headerList!!.isEmpty()) {
            headerListIsNull = false
            val campaignAdapter = PreOrderCampaignHeaderAdapter(
                activity!!,
                realm,
                headerList!!,
                1)
            {
                // newInstance may return null for a header, and in that case the tap does nothing.
                val fragment = PreOrderCampaignLinesFragment.newInstance(it)
                if (fragment != null) {
                    pushFragment(fragment)
                }
            }
            val recyclerView = v!!.findViewById<RecyclerView>(R.id.rvPreOrderCampaignHeaders)
            recyclerView.layoutManager = LinearLayoutManager(activity!!.applicationContext, RecyclerView.HORIZONTAL, false)
            recyclerView.adapter = campaignAdapter
        } else {
            v!!.findViewById<LinearLayout>(R.id.layoutPreOrderCampaigns).visibility = View.GONE
        }
    }

    private fun prepareDiscountedItemList(v: View?) {
        var newCampaigns: RealmResults<Campaign>? = null
        // Campaigns are only queried when a customer is selected and has a non-empty id; otherwise
        // newCampaigns stays null and the discounted section is hidden.
        if (AppUtils.getSelectedCustomer() != null && !AppUtils.getSelectedCustomer().id.isNullOrEmpty()) {
            newCampaigns = KotlinUtils.getCampaignsForCustomer(realm,AppUtils.getSelectedCustomer()?.id!!)
        }

        campaigns.clear()
        if (newCampaigns != null)
            for (campaign in newCampaigns) {
                // Drops campaigns whose item cannot be found in Realm: with 5 campaigns, 2 of them
                // lacking an item, 3 are shown.
                if (campaign.getItem(realm) != null)
                    campaigns.add(campaign)
            }
        if (campaigns.isNotEmpty()) {
            campaignsIsNull = false
            val campaignAdapter = DiscountedItemsAdapter(realm, true, campaigns) {
                val intent = Intent(activity,NewItemDetailActivity::class.java)
                // Both values are passed as strings via toString, matching the extras the
                // new-items adapter sends.
                intent.putExtra("selectedItemId",it.itemId.toString())
                intent.putExtra("unitOfMeasureCode",it.unitOfMeasureCode.toString())
                startActivity(intent)
            }
            val recyclerView = v!!.findViewById<RecyclerView>(R.id.rvDiscountedItems)
            recyclerView.layoutManager = LinearLayoutManager(activity!!.applicationContext, RecyclerView.HORIZONTAL, false)
            recyclerView.adapter = campaignAdapter
        } else {
            v!!.findViewById<LinearLayout>(R.id.layoutDiscountedItems).visibility = View.GONE
        }
    }

    private fun prepareNewItemList(v: View?) {
        // Narrows the base item query from getItemsQuery to items flagged new and not deleted,
        // then sorts them by sortOrder, lowest first.
        val query = Item.getItemsQuery(realm, false)
            .equalTo("isNew", true).and()
            .equalTo("isDeleted", false)
        val realmResults = query.sort("sortOrder", Sort.ASCENDING).findAll()

        val size = realmResults.size

        newItems.clear()
        // Copies the results by index into newItems, so the adapter gets the RealmList it needs.
        for (i in 0 until size) {
            newItems.add(realmResults[i])
        }

        if (newItems.isNotEmpty()) {
            newItemsIsNull = false
            val campaignAdapter = NewItemsAdapter(newItems){ id, unitOfMeasureCode ->
                val intent = Intent(activity,NewItemDetailActivity::class.java)
                intent.putExtra("selectedItemId",id)
                intent.putExtra("unitOfMeasureCode",unitOfMeasureCode)
                startActivity(intent)
            }
            val recyclerView = v!!.findViewById<RecyclerView>(R.id.rvNewItems)
            recyclerView.layoutManager = LinearLayoutManager(activity!!.applicationContext, RecyclerView.HORIZONTAL, false)
            recyclerView.adapter = campaignAdapter
        } else {
            v!!.findViewById<LinearLayout>(R.id.layoutNewItems).visibility = View.GONE
        }
    }

    override fun getFragmentTag(): String {
        return Tag
    }

    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override fun onReceivedBasketUpdated() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_today, container, false)
        // The binding wraps the already inflated rootView rather than inflating a second view, so
        // its fields and the findViewById calls below point at the same views.
        binding = DiscountedAndNewSectionsBinding.bind(rootView)

        // handle see all preOrder campaign button click
        binding.tvSeeAllPreOrderCampaign.setOnClickListener {
            // The router is null-safe, so if it is absent this click does nothing.
            activityFragmentRouter?.presentPreOrderCampaignFragment()
        }
        // handle see all discounted items button click
        binding.tvSeeAllDiscountedItems.setOnClickListener {
            pushFragment(ItemsFragment.newDiscountedItemsInstance())
        }
        // handle see all new items button click
        binding.tvSeeAllNewItems.setOnClickListener {
            pushFragment(ItemsFragment.newNewItemsInstance())
        }

        // Each prepare step looks up its own views in rootView and depends on no other step, so
        // their order only decides which queries run first.
        prepareCampaignHeaderList(rootView)
        prepareNewItemList(rootView)
        prepareDiscountedItemList(rootView)

        return rootView
    }

    companion object {
        /**
         * Returned by getFragmentTag to identify this fragment.
         */
        const val Tag = "TodayFragment"
        @JvmStatic
        fun newInstance(): TodayFragment? {
           return TodayFragment.create()
        }


        @JvmStatic
        fun create(): TodayFragment? {
            // Attaches an empty Bundle as arguments; newInstance only delegates to this method.
            val fragment = TodayFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

}
