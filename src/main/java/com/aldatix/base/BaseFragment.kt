/*
 * Base class for app screens that connects a fragment to the hosting MainActivity's app bar,
 * fragment router and shared services. On attach it takes a Realm and adopts the context as its
 * callback if it implements FragmentCallback. On activity creation it binds the app bar's title
 * and back button and copies the dialog manager and session error listener from the BaseActivity
 * host. Between onResume and onPause it holds a broadcast receiver that forwards basket updates to
 * onReceivedBasketUpdated. pushFragment and popFragment go through the host's router at this
 * fragment's position, which may come from a PhoneUIHolderFragment parent.
 */
package com.aldatix.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.android.volley.Response
import com.baktat.blgstuttgart.R
import com.aldatix.EdafApplication
import com.aldatix.main.activity.MainActivity
import com.aldatix.main.utils.AppAnalyticsTracker
import com.aldatix.main.utils.FragmentPosition
import com.aldatix.main.utils.FragmentRouter
import com.aldatix.main.utils.PhoneUIHolderFragment
import com.aldatix.managers.ApiRequest
import com.aldatix.managers.BasketManager
import com.aldatix.managers.DialogManager
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.views.EdafAppBar
import io.realm.Realm

abstract class BaseFragment : Fragment() {

    /**
     * Reports view creation, activity creation and view destruction to an owner, either the host
     * activity when it implements this interface or whoever assigns callback.
     */
    interface FragmentCallback {

        fun onFragmentViewCreated(fragment :BaseFragment)

        fun onFragmentActivityCreated(fragment :BaseFragment)

        fun onFragmentViewDestroyed()
    }

    companion object {

        const val Tag = "BaseFragment"

        /**
         * Keys into the fragment's arguments Bundle; kFragmentPosition is read from the parent's
         * arguments when the parent is a PhoneUIHolderFragment.
         */
        const val kFragmentTitle = "kFragmentTitle"
        const val kFragmentPosition = "kFragmentPosition"
        const val kBackButtonEnabled = "kBackButtonEnabled"
    }

    //region Member Objects

    private var backButton: AppCompatImageView? = null
    private var titleTextView: AppCompatTextView? = null

    /**
     * Set to the runtime class's simple name in onViewCreated and empty before then.
     */
    protected var pageName = ""

    /**
     * When true, onActivityCreated does not copy the stored title into the app bar.
     */
    var embeddedInPhoneUIHolder = false
    var callback: FragmentCallback?  = null

    protected var apiRequest = ApiRequest()
        set(value) {
            field = value
        }

    /**
     * The getter reads the arguments Bundle, not the backing field, so if arguments is null it
     * returns null even after a set; the setter writes the Bundle and the bound title view.
     */
    var title: String?  = null
        get() =  arguments?.getString(kFragmentTitle)
        set(value) {
            field = value
            arguments?.putString(kFragmentTitle, value)
            titleTextView?.text = value
        }

    /**
     * Non-null only between onResume and onPause; the null checks there keep the receiver from
     * being registered twice.
     */
    protected var basketBroadcastReceiver: BroadcastReceiver? = null

    private fun newInstanceOfBasketBroadcastReceiver(): BroadcastReceiver {

        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                onReceivedBasketUpdated()
            }
        }
    }

    /**
     * False when arguments is missing or the key was never written; pushFragment writes true into
     * pushed fragments.
     */
    private val backButtonEnabled :Boolean
        get(){
            return arguments?.getBoolean(kBackButtonEnabled) ?: false
        }

    lateinit var dialogManager : DialogManager
        protected set

    lateinit var realm: Realm

    /* This listener is taken from its container Activity when the Fragment's activity gets created,
       and is shared by all the Fragments */
    lateinit var conSessionErrorListener: Response.ErrorListener
        protected set

    /**
     * Null when the host is not a MainActivity.
     */
    val activityFragmentRouter : FragmentRouter?
        get() = (activity as? MainActivity)?.fragmentRouter

    /**
     * Phones share a single bar; on tablets a position whose layoutId is rightFrame picks
     * rightFrameBar, and any other position, including null, picks leftFrameBar.
     */
    val appBar: EdafAppBar?
        get() {
            return if (!AppUtils.isTablet()) {
                (activity as? MainActivity)?.appBar
            }else{
                val position = fragmentPosition
                if (position != null && position.layoutId == R.id.rightFrame) (activity as? MainActivity)?.rightFrameBar
                else (activity as? MainActivity)?.leftFrameBar
            }
        }

    val fragmentPosition : FragmentPosition?
    get(){
        return if (parentFragment is PhoneUIHolderFragment)
            parentFragment?.arguments?.get(kFragmentPosition) as FragmentPosition?
        else arguments?.get(kFragmentPosition) as FragmentPosition?
    }

    //endregion

    private fun prepareAppBar() {
        // Caches the bar's views so the title setter can update them later; the back button is
        // shown and made to pop this fragment only on tablets when backButtonEnabled is true.
        val bar = appBar
        bar?.let {
            titleTextView = it.appBarTitleView
            backButton = it.backButton
            if(backButtonEnabled && AppUtils.isTablet()) {
                backButton?.visibility = View.VISIBLE
                backButton?.setOnClickListener {
                    popFragment()
                }
            }
        }
    }

    //region Life Cycle Methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must run before the title assignment so the setter finds titleTextView.
        prepareAppBar()
        if (!embeddedInPhoneUIHolder) {
            // Assigning through the setter pushes the stored title into the bar's title view.
            title = arguments?.getString(kFragmentTitle)
        }
        // dialogManager and conSessionErrorListener are lateinit, so subclasses can use them only
        // after this point.
        dialogManager = (context as BaseActivity).dialogManager
        conSessionErrorListener = (context as BaseActivity).conSessionErrorListener
        callback?.onFragmentActivityCreated(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Taken on attach so the Realm is ready before any view callback runs.
        realm = EdafApplication.getRealm()
        if (context is FragmentCallback) {
            // A callback assigned directly is kept unless the context implements FragmentCallback.
            callback = context
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Leaves the bar visible with its back button hidden when this view goes away.
        appBar?.visibility      = View.VISIBLE
        appBar?.backButton?.visibility = View.GONE
        callback?.onFragmentViewDestroyed()
    }

    override fun onPause() {
        super.onPause()
        if (basketBroadcastReceiver != null) {
            context?.unregisterReceiver(basketBroadcastReceiver!!)
            // Cleared so the next onResume creates and registers a fresh receiver.
            basketBroadcastReceiver = null
        }
    }

    override fun onResume() {
        super.onResume()
        if (basketBroadcastReceiver == null) {
            basketBroadcastReceiver = newInstanceOfBasketBroadcastReceiver()
            // Any broadcast with the BasketManager update action triggers onReceivedBasketUpdated.
            context?.registerReceiver(basketBroadcastReceiver, IntentFilter(BasketManager.UpdateBasketIntent.action))
        }
        AppAnalyticsTracker.trackLifecycle(AppAnalyticsTracker.AnalyticsActionType.didAppear,javaClass.simpleName)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        callback?.onFragmentViewCreated(this)
        pageName = this.javaClass.simpleName
        AppAnalyticsTracker.trackLifecycle(AppAnalyticsTracker.AnalyticsActionType.didLoad,javaClass.simpleName)
    }

    abstract fun getFragmentTag(): String

    abstract fun onReceivedBasketUpdated()

    abstract fun onInterceptActivityResult(requestCode: Int, resultCode : Int, data : Intent?)

    //endregion

    //region Utility Methods

    protected fun popFragment() {
        val hostActivity = activity
        val position = fragmentPosition
        // Does nothing when there is no position or the host is not a MainActivity.
        if (position == null || hostActivity !is MainActivity) {
            return
        }
        if (hostActivity.isFinishing) {
            return
        }
        hostActivity.fragmentRouter.popFragment(position)
    }

    protected fun presentBarcodeScannerForShowroom() {
        (activity as? BarcodeActivity)?.presentBarcodeScannerForShowroom()
    }

    protected fun pushFragment(fragment: BaseFragment) {
        val hostActivity = activity
        val position = fragmentPosition
        if (position == null || hostActivity !is MainActivity) {
            return
        }
        if (hostActivity.isFinishing) {
            return
        }
        // Marks the pushed fragment to show a back button; if it has no arguments Bundle, nothing
        // is written and backButtonEnabled stays false.
        fragment.arguments?.putBoolean(kBackButtonEnabled, true)
        hostActivity.fragmentRouter.pushFragment(position, fragment)
    }

    //endregion

}
