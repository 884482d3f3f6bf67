/*
 * Routes the main activity's screens through its fragment manager and lays them out by device
 * type. On tablets, a pair of fragments fills the left and right frames. On phones, the pair is
 * staged in phoneUIHolderFragments and shown inside one PhoneUIHolderFragment in the full frame.
 * The present methods choose the fragments, prepareToShowFragments chooses the layout, and
 * presentFragment either replaces a frame's root or pushes onto that frame's back stack.
 * checkFragmentAlive compares tags so that a screen already shown is not presented a second time.
 */
package com.aldatix.main.utils

import android.content.ContextWrapper
import androidx.annotation.Nullable
import androidx.fragment.app.FragmentManager
import com.aldatix.base.BaseFragment
import com.aldatix.basket.BasketFragment
import com.aldatix.campaign.CampaignsFragment
import com.aldatix.category.CategoriesFragment
import com.aldatix.invoice.InvoicesFragment
import com.aldatix.items.fragment.ItemsFragment
import com.aldatix.items.fragment.PurchasedItemsFragment
import com.aldatix.items.fragment.SearchFragment
import com.aldatix.main.activity.MainActivity
import com.aldatix.managers.TranslationManager
import com.aldatix.order.ParkedOrdersFragment
import com.aldatix.order.SentOrdersFragment
import com.aldatix.payment.fragment.CompletedPaymentsFragment
import com.aldatix.payment.fragment.CreatePaymentFragment
import com.aldatix.preordercampaigns.fragment.PreOrderCampaignsFragment
import com.aldatix.preordercampaigns.fragment.TodayFragment
import com.aldatix.shared.utils.AppUtils

class FragmentRouter(val activity: MainActivity) : ContextWrapper(activity) {

    private val fragmentManager: FragmentManager = activity.supportFragmentManager
    /**
     * Each phone presentation clears this list and refills it with up to two fragments.
     * checkFragmentAlive reads it for phone main presentations.
     */
    val phoneUIHolderFragments = ArrayList<BaseFragment>()
    /**
     * Marked volatile, so a write from any thread is visible to the next read in presentFragment.
     */
    @Volatile
    var callback: FragmentChangeListener? = null

    /**
     * asRoot only matters on tablets. There it clears the pushed entries of both frames and shows
     * fragmentStart alone in Full, ignoring fragmentEnd. On phones the title goes to a new holder
     * fragment.
     */
    private fun prepareToShowFragments(title: String?, fragmentStart: BaseFragment?, fragmentEnd: BaseFragment?, asRoot: Boolean = false) {
        if (AppUtils.isTablet()) {
            if (!asRoot) {
                fragmentStart?.let { presentFragment(it, FragmentPosition.Left, true) }
                fragmentEnd?.let { presentFragment(it, FragmentPosition.Right, true) }
            } else {
                popToRoot()
                fragmentStart?.let { presentFragment(it, FragmentPosition.Full, true) }
            }
        } else {
            // Cleared first so that the holder created below sees only this call's fragments, each
            // flagged as embedded.
            phoneUIHolderFragments.clear()
            fragmentStart?.let { it.embeddedInPhoneUIHolder = true; phoneUIHolderFragments.add(it) }
            fragmentEnd?.let { it.embeddedInPhoneUIHolder = true; phoneUIHolderFragments.add(it) }
            presentFragment(PhoneUIHolderFragment.newInstance(title), FragmentPosition.Full, true)
        }
    }

    private fun presentFragment(fragment: BaseFragment, position: FragmentPosition, isMain: Boolean) {
        // The listener fires before the duplicate check, so it is notified even when nothing ends
        // up being shown.
        callback?.onFragmentPresenting()
        val fragmentAlive =  checkFragmentAlive(fragment, isMain)
        // A main fragment whose tag is already present is not shown again. Among pushed fragments,
        // only the basket and search are skipped when alive; any other pushed fragment is added
        // even if it is alive.
        if (fragmentAlive && isMain) {
            return
        } else if (fragmentAlive && (fragment is BasketFragment || fragment is SearchFragment))
            return

        // The position is stored only when the fragment already has an arguments Bundle.
        fragment.arguments?.putSerializable("kFragmentPosition", position)

        if (isMain) {
            // Removes everything pushed under this frame's key, then puts the fragment in place of
            // the frame's earlier main fragment without a back-stack entry, so it becomes the
            // frame's root.
            fragmentManager.popBackStack(position.backStackKey, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            fragmentManager.beginTransaction().apply {
                replace(position.layoutId, fragment, fragment.getFragmentTag())
                commit()
            }
        } else {
            // Pushed fragments are added over the frame's current content and recorded under the
            // frame's key. A later inclusive pop of that key therefore removes them all.
            fragmentManager.beginTransaction().apply {
                add(position.layoutId, fragment, fragment.getFragmentTag())
                addToBackStack(position.backStackKey)
                commit()
            }
        }
    }

    private fun presentToday() {
        // Does nothing when the new design is off.
        if (AppUtils.getAppSetting().newDesignEnabled)
            prepareToShowFragments("TODAY",TodayFragment.newInstance(), null)
    }

    fun checkFragmentAlive(fragmentToBeInstantiate: BaseFragment, isMain: Boolean) : Boolean {
        // Tablets, and phone pushes, search every fragment in the activity's manager. A phone main
        // presentation searches only the staged list. Matching is by tag text, so a new instance
        // counts as alive when any fragment carries the same tag.
        if (AppUtils.isTablet()) {
            getFragments().forEach {
                if (it.getFragmentTag()!!.contentEquals(fragmentToBeInstantiate.getFragmentTag()))
                    return true
            }
        } else {
            if (!isMain) {
                getFragments().forEach {
                    if (it.getFragmentTag()!!.contentEquals(fragmentToBeInstantiate.getFragmentTag()))
                        return true
                }
            } else {
                phoneUIHolderFragments.forEach {
                    if (it.getFragmentTag()!!.contentEquals(fragmentToBeInstantiate.getFragmentTag()))
                        return true
                }
            }
        }
        return false
    }

    @Nullable
    fun <T : BaseFragment> findFragmentByTag(tag: String): T? {
        val fragment = fragmentManager.findFragmentByTag(tag) as? T
        return when {
            AppUtils.isTablet() -> fragment
            fragment == null -> (fragmentManager.findFragmentByTag(PhoneUIHolderFragment.Tag) as? PhoneUIHolderFragment)?.let {
                it.childFragmentManager.fragments.firstOrNull { (it as? BaseFragment)?.getFragmentTag() == tag } as? T
            }
            else -> fragment
        }
    }

    fun getFragments(): List<BaseFragment> {
        // Returns a new list holding only the BaseFragment instances. Other fragment types are
        // left out.
        val list = ArrayList<BaseFragment>()
        list.addAll(fragmentManager.fragments.filterIsInstance<BaseFragment>())
        return list
    }

    fun getRestoredFragments(): List<BaseFragment> {
        val list = ArrayList<BaseFragment>()
        // Collects the BaseFragment children of every top-level PhoneUIHolderFragment. Fragments
        // outside a holder are not included.
        fragmentManager.fragments.forEach {
            if (it is PhoneUIHolderFragment) {
                it.childFragmentManager.fragments.forEach {
                    if (it is BaseFragment)
                        list.add(it)
                }
            }
        }
        return list
    }

    fun onBackPressed(): Boolean {
        // Returns false when nothing is pushed, so the caller can handle back itself. The pop
        // itself is carried out asynchronously by the fragment manager.
        return if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
            true
        } else false
    }

    fun popFragment(position: FragmentPosition) {
        fragmentManager.popBackStack()
    }

    fun popToRoot() {
        // Both keys are popped inclusively, which removes every pushed entry in both frames.
        // Full's entries go too, because Full shares Left's key.
        fragmentManager.popBackStack(FragmentPosition.Left.backStackKey, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fragmentManager.popBackStack(FragmentPosition.Right.backStackKey, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    fun presentBasket(addToFragmentStack: Boolean) {
        // With addToFragmentStack set, the basket is pushed over the current screen. Otherwise it
        // becomes the main content, paired with categories on tablets and shown alone on phones.
        if (addToFragmentStack) {
            pushFragment(if (AppUtils.isTablet()) FragmentPosition.Right else FragmentPosition.Full, BasketFragment.newInstance())
        } else {
            val leftFragment = if (AppUtils.isTablet()) CategoriesFragment.newInstance(true, null) else null
            prepareToShowFragments(null, leftFragment, BasketFragment.newInstance())
        }
    }

    fun presentCampaigns() {
        // Campaigns are shown as a root screen only in the old design. With the new design
        // enabled, the today screen is presented in their place.
        if (!AppUtils.getAppSetting().newDesignEnabled)
            prepareToShowFragments(TranslationManager.translate("Campaigns"), CampaignsFragment.newInstance(), null, true)
        else
            presentToday()
    }

    fun presentCategories() {
        // On tablets the basket fills the right frame. On phones the main screen is shown alone;
        // favorites and purchased items follow the same pattern.
        val fragment = if (AppUtils.isTablet()) BasketFragment.newInstance() else null
        prepareToShowFragments(null, CategoriesFragment.newInstance(true, null), fragment)
    }

    fun presentFavorites() {
        val fragment = if (AppUtils.isTablet()) BasketFragment.newInstance() else null
        prepareToShowFragments(null, ItemsFragment.newFavoriteItemsInstance(), fragment)
    }

    fun presentInvoices() {
        prepareToShowFragments(TranslationManager.translate("Invoices"), InvoicesFragment.newInstance(InvoicesFragment.Type.Open), InvoicesFragment.newInstance(InvoicesFragment.Type.Closed))
    }

    fun presentOrders() {
        prepareToShowFragments(TranslationManager.translate("Orders"), SentOrdersFragment.newInstance(), ParkedOrdersFragment.newInstance())
    }

    fun presentPayments() {
        prepareToShowFragments(TranslationManager.translate("Payments"), CreatePaymentFragment.newInstance(), CompletedPaymentsFragment.newInstance())
    }

    fun presentPreOrderCampaignFragment() {
        prepareToShowFragments("Campaigns",PreOrderCampaignsFragment.newInstance(), null )
    }

    fun presentPurchasedItems() {
        val fragment = if (AppUtils.isTablet()) BasketFragment.newInstance() else null
        prepareToShowFragments(null, PurchasedItemsFragment.newInstance(), fragment)
    }

    fun presentSearch() {
        // On phones, search is pushed into the left frame rather than opening a new holder, so the
        // current screen stays underneath it.
        if (AppUtils.isTablet()) {
            prepareToShowFragments(null, SearchFragment.newInstance(), BasketFragment.newInstance())
        } else
            pushFragment(FragmentPosition.Left, SearchFragment.newInstance())
    }

    fun pushFragment(position: FragmentPosition, fragment: BaseFragment) {
        presentFragment(fragment, position, false)
    }

    interface FragmentChangeListener {
        fun onFragmentPresenting()
    }
}
