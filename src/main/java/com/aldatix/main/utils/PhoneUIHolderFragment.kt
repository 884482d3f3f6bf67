/*
 * Hosts one or more screens on phones inside a view pager, and shows tabs only when there is more
 * than one screen. onViewCreated binds the tab layout and the pager. Afterwards, onActivityCreated
 * fills childFragmentList from the provider and builds the adapter. The host activity has to be
 * MainActivity, which serves as the ChildFragmentsProvider. Activity results are forwarded to
 * every child.
 */
package com.aldatix.main.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.baktat.blgstuttgart.R
import com.aldatix.base.BaseFragment
import com.aldatix.main.activity.MainActivity
import com.aldatix.shared.utils.AppUtils
import com.google.android.material.tabs.TabLayout

class PhoneUIHolderFragment : BaseFragment() {

    lateinit var tabLayout : TabLayout
    lateinit var viewPager: ViewPager

    /**
     * Rebuilt in onActivityCreated. The pager adapter holds this same list object.
     */
    var childFragmentList = arrayListOf<BaseFragment>()
    var fetcherCallback: ChildFragmentsProvider? = null

    interface ChildFragmentsProvider {
        fun getPrimaryFragments(): List<BaseFragment>
        fun getSavedFragments(): List<BaseFragment>
    }

    /**
     * Serves the given list by position and uses each fragment's title as the tab label. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed.
     */
    class HolderPagerAdapter(private val fragments: List<BaseFragment>, fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount() = fragments.size
        override fun getPageTitle(position: Int) = fragments[position].title
        override fun getItem(position: Int) = fragments[position]
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Cleared first so that a repeated call doesn't append the provider's fragments twice.
        childFragmentList.clear()
        fetcherCallback?.apply {
            childFragmentList.addAll(getPrimaryFragments())
            // After a restore on phones, the provider's saved fragments are added after the
            // primary ones.
            if (savedInstanceState != null && !AppUtils.isTablet())
                childFragmentList.addAll(getSavedFragments())
        }

        // An empty list leaves the tab layout as it was inflated and gives the pager no pages. A
        // single screen hides the tabs and lends its title to the holder.
        if (childFragmentList.size == 1) {
            tabLayout.visibility = View.GONE
            title = childFragmentList[0].title
        } else if (childFragmentList.size > 1) {
            tabLayout.visibility = View.VISIBLE
            tabLayout.setupWithViewPager(viewPager)
        }

        viewPager.adapter = HolderPagerAdapter(childFragmentList, childFragmentManager)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is MainActivity)
            // Fails fast at attach time when the host isn't MainActivity, since that activity
            // supplies the child fragments.
            throw RuntimeException("Fragment router could not be found on context. Missing implementation!!!")
        fetcherCallback = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_holder_mobile, container, false)
    }

    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        childFragmentList.forEach {
            it.onInterceptActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabLayout = view.findViewById(R.id.tabLayout)
        viewPager = view.findViewById(R.id.viewPager)
    }

    override fun onReceivedBasketUpdated() {}

    /**
     * A fixed tag, so FragmentRouter can look the holder up with findFragmentByTag.
     */
    override fun getFragmentTag(): String = Tag

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val Tag = "PhoneUIHolderFragment"

        @JvmStatic
        fun newInstance(title: String?) = PhoneUIHolderFragment().apply {
            arguments = Bundle().apply {
                // A null title is stored as an empty string.
                putString("kFragmentTitle", title.orEmpty())
            }
        }
    }

}
