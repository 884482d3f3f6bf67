/*
 * Builds and wires the main activity's side menu. The constructor looks up every menu row in the
 * activity's layout; the caller should then assign delegate and call prepareMenu. prepareMenu
 * disables the switch widgets on the version and logout rows, then binds clicks and switches.
 * Navigation rows highlight themselves and open a screen through the activity's fragmentRouter.
 * Action rows hand the click to the delegate, and toggle rows copy their state into the current
 * User. Every click is also reported to AppAnalyticsTracker.
 */
package com.aldatix.main.utils

import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.annotation.IdRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.children
import com.baktat.blgstuttgart.R
import com.aldatix.debug.DebugActivity
import com.aldatix.main.activity.MainActivity
import com.aldatix.models.User
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.views.MenuItemView

class MainMenuOrganizer(val activity: MainActivity) {

    interface MenuActionDelegate {
        fun onCustomerSelectionClicked(menuItem: MenuItemView)
        fun onRefreshClicked(menuItem: MenuItemView)
        fun onUpdateClicked(menuItem: MenuItemView)
        fun onDownloadImagesClicked(menuItem: MenuItemView)
        fun onPrivacyClicked(menuItem: MenuItemView)
        fun onContactUsClicked(menuItem: MenuItemView)
        fun onLogoutClicked(menuItem: MenuItemView)
        fun onAutoPrintChanged(isChecked: Boolean)
        fun onShowPriceChanged(isChecked: Boolean)
    }

    /**
     * All views are looked up during construction, so the activity's content view must already be
     * set before this object is created.
     */
    val leftMenuPanel: LinearLayout = activity.findViewById(R.id.leftMenuPanel)
    val brandLogoView: AppCompatImageView = activity.findViewById(R.id.brandLogoView)
    val campaignsMenuItem: MenuItemView = activity.findViewById(R.id.campaignsMenuItem)
    val categoriesMenuItem: MenuItemView = activity.findViewById(R.id.categoriesMenuItem)
    val basketMenuItem: MenuItemView = activity.findViewById(R.id.basketMenuItem)
    val ordersMenuItem: MenuItemView = activity.findViewById(R.id.ordersMenuItem)
    val invoicesMenuItem: MenuItemView = activity.findViewById(R.id.invoicesMenuItem)
    val paymentsMenuItem: MenuItemView = activity.findViewById(R.id.paymentsMenuItem)
    val favoritesMenuItem: MenuItemView = activity.findViewById(R.id.favoritesMenuItem)
    val purchasedItemsMenuItem: MenuItemView = activity.findViewById(R.id.purchasedItemsMenuItem)
    val customerSelectionMenuItem: MenuItemView = activity.findViewById(R.id.customerSelectionMenuItem)
    val refreshMenuItem: MenuItemView = activity.findViewById(R.id.refreshMenuItem)
    val updateMenuItem: MenuItemView = activity.findViewById(R.id.updateMenuItem)
    val downloadImagesMenuItem: MenuItemView = activity.findViewById(R.id.downloadImagesMenuItem)
    val enableCountIndicatorMenuItem: MenuItemView = activity.findViewById(R.id.enableCountIndicatorMenuItem)
    val showPriceMenuItem: MenuItemView = activity.findViewById(R.id.showPriceMenuItem)
    val showBalanceMenuItem: MenuItemView = activity.findViewById(R.id.showBalanceMenuItem)
    val hideCustomersSettingMenuItem: MenuItemView = activity.findViewById(R.id.hideCustomersSettingMenuItem)
    val autoSwitchItemsMenuItem: MenuItemView = activity.findViewById(R.id.autoSwitchItemsMenuItem)
    val autoAddBasketMenuItem: MenuItemView = activity.findViewById(R.id.autoAddBasketMenuItem)
    val autoPrintMenuItem: MenuItemView = activity.findViewById(R.id.autoPrintMenuItem)
    val privacyMenuItem: MenuItemView = activity.findViewById(R.id.privacyMenuItem)
    val contactUsMenuItem: MenuItemView = activity.findViewById(R.id.contactUsMenuItem)
    val logoutMenuItem: MenuItemView = activity.findViewById(R.id.logoutMenuItem)
    val versionInfoMenuItem: MenuItemView = activity.findViewById(R.id.versionInfoMenuItem)
    val debug: MenuItemView = activity.findViewById(R.id.debug)

    /**
     * When null, the action rows and the show-price and auto-print switches still run their own
     * logic and analytics but notify no one. Assign it before prepareMenu, because prepareSwitches
     * can already fire these callbacks.
     */
    var delegate: MenuActionDelegate? = null

    init {
        // Categories and basket share a single menu entry here
        if (AppUtils.isTablet()) {
            // For example, titles "Categories" and "Basket" become "Categories & Basket", and the
            // basket row is hidden so that only the combined entry remains.
            categoriesMenuItem.titleText = categoriesMenuItem.titleText + " & " + basketMenuItem.titleText
            basketMenuItem.visibility = View.GONE
        }
    }

    // Marks only the menu item with the given id as activated, after a short delay
    private fun controlSelectionStates(@IdRes selectedId: Int) {
        // The update is posted on a Handler for the calling thread's looper and runs 100 ms after
        // the click. Only direct children of leftMenuPanel are visited, so a MenuItemView nested
        // deeper keeps its activated state.
        Handler().postDelayed({
            for (view in leftMenuPanel.children) {
                if (view is MenuItemView) {
                    view.isActivated = view.id == selectedId
                }
            }
        }, 100)
    }

    /**
     * Navigation rows go through setInterceptedOnClickListener so they move the selection
     * highlight. Action rows use a plain click listener and leave the current highlight unchanged.
     */
    private fun prepareButtons() {
        setInterceptedOnClickListener(campaignsMenuItem) {
            // Inside the lambda, this refers to the organizer, so the source logged is this
            // class's simple name.
            AppAnalyticsTracker.trackAction("campaignsMenuItem click", this.javaClass.simpleName)
            activity.fragmentRouter.presentCampaigns()
        }

        setInterceptedOnClickListener(categoriesMenuItem) {
            AppAnalyticsTracker.trackAction("categoriesMenuItem click", this.javaClass.simpleName)
            activity.fragmentRouter.presentCategories()
        }

        setInterceptedOnClickListener(basketMenuItem) {
            AppAnalyticsTracker.trackAction("basketMenuItem click", this.javaClass.simpleName)
            activity.fragmentRouter.presentBasket(false)
        }

        setInterceptedOnClickListener(ordersMenuItem) {
            AppAnalyticsTracker.trackAction("ordersMenuItem click", this.javaClass.simpleName)
            activity.fragmentRouter.presentOrders()
        }

        setInterceptedOnClickListener(invoicesMenuItem) {
            AppAnalyticsTracker.trackAction("invoicesMenuItem click", this.javaClass.simpleName)
            activity.fragmentRouter.presentInvoices()
        }

        // The payments row appears only for a sales person with payments enabled in the app
        // settings. Its click listener is registered either way, but a hidden row cannot be
        // clicked.
        paymentsMenuItem.visibility =
            if (AppUtils.isSalesPerson() && AppUtils.getAppSetting().paymentsEnabled) View.VISIBLE else View.GONE
        setInterceptedOnClickListener(paymentsMenuItem) {
            AppAnalyticsTracker.trackAction("paymentsMenuItem click", this.javaClass.simpleName)
            activity.fragmentRouter.presentPayments()
        }

        setInterceptedOnClickListener(favoritesMenuItem) {
            AppAnalyticsTracker.trackAction("favoritesMenuItem click", this.javaClass.simpleName)
            activity.fragmentRouter.presentFavorites()
        }

        // The purchased-items row is shown only when the app setting reports an offline last price
        // type.
        purchasedItemsMenuItem.visibility =
            if (AppUtils.getAppSetting().hasOfflineLastPriceType()) View.VISIBLE else View.GONE
        setInterceptedOnClickListener(purchasedItemsMenuItem) {
            AppAnalyticsTracker.trackAction("purchasedItemsMenuItem click", this.javaClass.simpleName)
            activity.fragmentRouter.presentPurchasedItems()
        }

        customerSelectionMenuItem.setOnClickListener {
            // The delegate is called first and the click is tracked afterwards, which is the
            // reverse of the navigation rows.
            delegate?.onCustomerSelectionClicked(customerSelectionMenuItem)
            AppAnalyticsTracker.trackAction("customerSelectionMenuItem click", this.javaClass.simpleName)
        }

        refreshMenuItem.setOnClickListener {
            delegate?.onRefreshClicked(refreshMenuItem)
            AppAnalyticsTracker.trackAction("refreshMenuItem click", this.javaClass.simpleName)
        }

        updateMenuItem.setOnClickListener {
            delegate?.onUpdateClicked(updateMenuItem)
            AppAnalyticsTracker.trackAction("updateMenuItem click", this.javaClass.simpleName)
        }

        downloadImagesMenuItem.setOnClickListener {
            delegate?.onDownloadImagesClicked(downloadImagesMenuItem)
            AppAnalyticsTracker.trackAction("downloadImagesMenuItem click", this.javaClass.simpleName)
        }

        privacyMenuItem.setOnClickListener {
            delegate?.onPrivacyClicked(privacyMenuItem)
            AppAnalyticsTracker.trackAction("privacyMenuItem click", this.javaClass.simpleName)
        }

        contactUsMenuItem.setOnClickListener {
            delegate?.onContactUsClicked(contactUsMenuItem)
            AppAnalyticsTracker.trackAction("contactUsMenuItem click", this.javaClass.simpleName)
        }

        logoutMenuItem.setOnClickListener {
            delegate?.onLogoutClicked(logoutMenuItem)
            AppAnalyticsTracker.trackAction("logoutMenuItem click", this.javaClass.simpleName)
        }
        // The debug row is hidden unless debugEnabled is set. Its listener is attached regardless
        // and opens DebugActivity as a separate activity.
        if (!AppUtils.getAppSetting().debugEnabled) {
            debug.visibility = View.GONE
        }
        debug.setOnClickListener {
            activity.startActivity(Intent(activity, DebugActivity::class.java))
        }
    }

    private fun prepareSwitches() {
        // Without a current user this returns immediately, leaving every switch unwired and its
        // visibility at the layout default.
        val user = AppUtils.getUser() ?: return

        enableCountIndicatorMenuItem.visibility = if (AppUtils.isTablet()) View.VISIBLE else View.GONE
        // The checked state is set before the listener is attached, so this initial value does not
        // write back to the user.
        enableCountIndicatorMenuItem.switchView.isChecked = AppUtils.getUser()!!.getShowQuantitPanel()
        enableCountIndicatorMenuItem.switchView.setOnCheckedChangeListener(ShowQuantityPanelListener(user))

        if (AppUtils.getAppSetting().showHidePricesEnabled) {
            showPriceMenuItem.visibility = View.VISIBLE
            // Here the listener is attached before the initial state is set. CompoundButton
            // notifies only on an actual change, so if the user has showPrice true and the switch
            // starts off, setting it on writes true back and calls onShowPriceChanged(true).
            showPriceMenuItem.switchView.setOnCheckedChangeListener { buttonView, isChecked ->
                user.showPrice = isChecked
                delegate?.onShowPriceChanged(isChecked)
            }
            showPriceMenuItem.switchView.isChecked = AppUtils.getUser()!!.showPrice
        } else {
            showPriceMenuItem.visibility = View.GONE
            // With the price toggle disabled, the user's showPrice is forced to match
            // isPriceAllowed.
            user.showPrice = user.isPriceAllowed
        }

        showBalanceMenuItem.visibility = if (AppUtils.isSalesPerson()) View.VISIBLE else View.GONE
        showBalanceMenuItem.switchView.setOnCheckedChangeListener(ShowBalanceListener(user))
        showBalanceMenuItem.switchView.isChecked = user.getShowBalance()

        hideCustomersSettingMenuItem.visibility = if (AppUtils.isSalesPerson()) View.VISIBLE else View.GONE
        hideCustomersSettingMenuItem.switchView.setOnCheckedChangeListener(HideCustomersListener(user))
        // This switch is inverted: showCustomersAtSearch false shows the switch on.
        // HideCustomersListener applies the inverse back, so turning the switch off stores true.
        hideCustomersSettingMenuItem.switchView.isChecked = !user.showCustomersAtSearch

        autoSwitchItemsMenuItem.switchView.setOnCheckedChangeListener(AutoSwitchItemsListener(user))
        autoSwitchItemsMenuItem.switchView.isChecked = user.autoSwitchItemViews

        autoAddBasketMenuItem.switchView.setOnCheckedChangeListener(AutoAddBasketListener(user))
        autoAddBasketMenuItem.switchView.isChecked = user.autoAddItemToBasket

        // The auto-print row is shown and wired only when appType equals 1. Otherwise the row is
        // hidden and no listener is attached.
        if (AppUtils.getAppSetting().appType != 1) {
            autoPrintMenuItem.visibility = View.GONE
        } else {
            autoPrintMenuItem.visibility = View.VISIBLE
            // As with the price switch, the initial isChecked below can trigger this listener,
            // which updates the user and calls onAutoPrintChanged.
            autoPrintMenuItem.switchView.setOnCheckedChangeListener { buttonView, isChecked ->
                user.autoPrintStatus = isChecked
                delegate?.onAutoPrintChanged(isChecked)
            }
            autoPrintMenuItem.switchView.isChecked = user.autoPrintStatus
        }
    }

    /**
     * Wraps the given action so that each click first schedules the delayed selection update for
     * the clicked view's id, then runs the action. If the action is null, a click does nothing at
     * all, including no highlight change.
     */
    private fun setInterceptedOnClickListener(view: MenuItemView, onClickListener: ((View) -> Unit)?) {
        view.setOnClickListener { originalView ->
            onClickListener?.let {
                controlSelectionStates(originalView.id)
                it(originalView)
            }
        }
    }

    /**
     * Must run after construction. It reads this app's own package info, so a versionName of "2.3"
     * with a long version code of 45 displays as "v2.3 (45)".
     */
    fun prepareMenu() {
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        val versionInfo = String.format("v%s (%s)", packageInfo.versionName, PackageInfoCompat.getLongVersionCode(packageInfo))
        versionInfoMenuItem.titleText = versionInfo
        // INVISIBLE keeps the switch's space in the row, so the version and logout rows stay
        // aligned with the toggle rows while their switches cannot be seen, focused or used.
        versionInfoMenuItem.switchView.visibility = View.INVISIBLE
        versionInfoMenuItem.switchView.isClickable = false
        versionInfoMenuItem.switchView.isFocusable = false
        versionInfoMenuItem.switchView.isEnabled = false

        logoutMenuItem.switchView.visibility = View.INVISIBLE
        logoutMenuItem.switchView.isClickable = false
        logoutMenuItem.switchView.isFocusable = false
        logoutMenuItem.switchView.isEnabled = false

        // Buttons are wired before switches. The switch setup may call delegate callbacks, while
        // button wiring has no such side effects.
        prepareButtons()
        prepareSwitches()
    }

    /**
     * This and the following listener classes each write to the User instance captured when
     * prepareSwitches ran, not to whatever user AppUtils returns later.
     */
    private class ShowQuantityPanelListener(private val user: User) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            user.setShowQuantitPanel(isChecked)
        }
    }

    private class ShowBalanceListener(private val user: User) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            user.setShowBalance(isChecked)
        }
    }

    private class HideCustomersListener(private val user: User) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            // The switch means hide, so the stored show flag is its negation.
            user.setShowCustomersAtSearch(!isChecked)
        }
    }

    private class AutoSwitchItemsListener(private val user: User) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            user.setAutoSwitchItemViews(isChecked)
        }
    }

    private class AutoAddBasketListener(private val user: User) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            user.autoAddItemToBasket = isChecked
        }
    }

}
