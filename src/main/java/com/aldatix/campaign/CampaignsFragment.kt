/*
 * Shows campaigns and new items in one RecyclerView, switched by two tabs, with a toggle between a
 * horizontal paged layout and a vertical list or two-column grid. The chosen style is kept in app
 * preferences, so it survives restarts. onViewCreated finds the views; onActivityCreated then
 * creates snapHelper, applies the saved style and hooks up the tabs. Both changeStyle and tab
 * selection end in setPage, which builds a new adapter for the current tab from realm. Basket
 * updates and request code 5 refresh the current list.
 */
package com.aldatix.campaign

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import com.baktat.blgstuttgart.R
import com.aldatix.EdafApplication
import com.aldatix.base.BaseFragment
import com.aldatix.main.activity.MainActivity
import com.aldatix.main.utils.AppAnalyticsTracker
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Campaign
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.KotlinUtils
import com.google.android.material.tabs.TabLayout
import io.realm.RealmResults

class CampaignsFragment : BaseFragment() {

    private var tabLayout: TabLayout? = null
    lateinit var recyclerView: RecyclerView
    lateinit var noCampaignTextView: TextView
	private var snapHelper: PagerSnapHelper? = null
	lateinit var mLayoutManager: RecyclerView.LayoutManager
	private var selectedTabPosition: Int = 0

    private var mainActivity: MainActivity? = null


    /**
     * This is backed by preferences rather than a field, and it defaults to paged (true) when
     * nothing has been stored.
     */
    var isCampaignsPaged: Boolean
        get() {
            return EdafApplication.getPreferences().getBoolean(kListStylePaged, true)
        }
        set(value) {
            EdafApplication.getPreferences().putBoolean(kListStylePaged, value)
        }

    private fun changeStyle(isPaged: Boolean) {

    	// The icon shows the style a tap would switch to: the list icon while paged, the carousel
    	// icon while not.
    	appBar?.styleButton?.setImageResource(
			if (!isCampaignsPaged)
				R.drawable.ic_view_carousel_black_24dp
			else
				R.drawable.ic_format_list_bulleted_black_24dp
		)
    	AppAnalyticsTracker.trackAction("changeStyleButtonPressed", pageName)


		// Paged mode scrolls horizontally and attaches snapHelper only on phones. The other mode
		// detaches it, turns off item animations, and uses a two-column grid on tablets or a
		// vertical list on phones.
		if (isPaged) {
				mLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                recyclerView.layoutManager = mLayoutManager
        		if (!AppUtils.isTablet()) {
							snapHelper!!.attachToRecyclerView(recyclerView)
        		}
                recyclerView.itemAnimator = DefaultItemAnimator()
			} else {
				snapHelper!!.attachToRecyclerView(null)
				recyclerView.itemAnimator = null
				mLayoutManager =
					if (AppUtils.isTablet()) {
						GridLayoutManager(context, 2)
					} else {
						LinearLayoutManager(context, RecyclerView.VERTICAL, false)
					}
        		recyclerView.layoutManager = mLayoutManager
        }

        // Adapters take the style as a constructor flag, so switching layout needs a new adapter
        // for the current tab.
        setPage(selectedTabPosition)
    }

    override fun getFragmentTag(): String {
        return Tag
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        appBar?.styleButton?.apply {
        	this.visibility = View.VISIBLE
        	setOnClickListener {
        		isCampaignsPaged = !isCampaignsPaged
				changeStyle(isCampaignsPaged)
        	}
        }

		// snapHelper must exist before changeStyle runs, because changeStyle dereferences it with
		// !!.
		snapHelper = PagerSnapHelper()
        changeStyle(isCampaignsPaged)


        tabLayout!!.getTabAt(selectedTabPosition)?.select()
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                selectedTabPosition = tab.position
                setPage(selectedTabPosition)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // changeStyle already loaded the page once, and this loads it again for the same tab.
        setPage(selectedTabPosition)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is MainActivity) {
            mainActivity = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_campaigns, container, false)
    }

	override fun onDestroyView() {
		super.onDestroyView()
		if (appBar != null) {
			// The style button lives in the shared app bar, so it is hidden again when this view
			// goes away.
			appBar!!.styleButton.visibility = View.GONE
		}
	}

    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 5 reloads the current tab; all other results are ignored.
        if (requestCode == 5) {
            setPage(selectedTabPosition)
        }
    }

    override fun onReceivedBasketUpdated() {
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabLayout = view.findViewById(R.id.tab_layout)
        recyclerView = view.findViewById(R.id.recycleView)
        noCampaignTextView = view.findViewById(R.id.infoTextView)

        // The layout must define at least two tabs, or the !! below throws.
        val tab1 = tabLayout!!.getTabAt(0)
        val tab2 = tabLayout!!.getTabAt(1)

        tab1!!.text = TranslationManager.translate("Campaigns")
        tab2!!.text = TranslationManager.translate("NewItem")
    }

    fun setPage(position: Int) {
        // campaigns is null exactly when no customer is selected; otherwise it holds that
        // customer's campaigns.
        val campaigns: RealmResults<Campaign>? = if (AppUtils.getSelectedCustomer() == null) {
            if (AppUtils.getSelectedCustomer()?.id.isNullOrEmpty()) {
                null
            } else {
                KotlinUtils.getCampaignsForCustomer(realm, AppUtils.getSelectedCustomer().id)
            }
        } else {
            KotlinUtils.getCampaignsForCustomer(realm, AppUtils.getSelectedCustomer().id)
        }

        if (position == 0) {
			AppAnalyticsTracker.trackAction("setPageCampaigns", pageName)
                noCampaignTextView.visibility = if (!(campaigns == null || campaigns.isEmpty())) View.GONE else View.VISIBLE
                noCampaignTextView.text = TranslationManager.translate("ThereAreNoAvailableCampagins")
			title = TranslationManager.translate("Campaigns")
            // With null campaigns the empty message shows and the RecyclerView is left without an
            // adapter.
            if (campaigns != null) {
				val campaignsAdapter = CampaignsAdapter(realm, !isCampaignsPaged, campaigns)
				recyclerView.adapter = campaignsAdapter
			} else {
				recyclerView.adapter = null
			}
        } else {
			AppAnalyticsTracker.trackAction("setPageNewItem", pageName)
			title = TranslationManager.translate("NewItem")
            // The new-items tab always gets a fresh adapter, and its newItems list decides whether
            // the empty message shows.
            val newItemsAdapter = NewItemsAdapter(realm, !isCampaignsPaged)
            recyclerView.adapter = newItemsAdapter
            noCampaignTextView.text = TranslationManager.translate("ThereAreNoAvailableNewItems")
            noCampaignTextView.visibility = if (!newItemsAdapter.newItems.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }


    companion object {
        private val Tag = "CampaignsFragment"
        private val kListStylePaged = "kListStylePaged"

        @JvmStatic
        fun newInstance(): CampaignsFragment {
            val fragment = CampaignsFragment()
            // Arguments are an empty bundle, and the fragment reads nothing from them.
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
