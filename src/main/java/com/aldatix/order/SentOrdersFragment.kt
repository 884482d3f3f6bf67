/*
 * Shows the orders already sent, loaded either for one picked date or for the currently selected
 * customer, in a pull-to-refresh list. onViewCreated binds the views, and onActivityCreated, which
 * the lifecycle calls afterwards, wires the date filter, refresh gesture and list before the first
 * fetch. selectedDate is the only filter state: the header's date picker writes it and fetchOrders
 * reads it to choose the request. Each fetch reports through one completion closure that fills the
 * adapter and shows or hides the info text.
 */
package com.aldatix.order

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.VolleyError
import com.baktat.blgstuttgart.R
import com.aldatix.base.BaseFragment
import com.aldatix.main.utils.AppAnalyticsTracker
import com.aldatix.managers.TranslationManager
import com.aldatix.models.PostedHeader
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.WHFormatter
import com.aldatix.shared.views.HeaderFilterLayout
import java.util.Date

class SentOrdersFragment: BaseFragment(), SentOrdersAdapter.SentOrderDelegate {

    companion object {
        @JvmStatic
        fun newInstance(): SentOrdersFragment {

            // The title is translated once, at creation, and passed in the arguments under
            // "kFragmentTitle".
            return SentOrdersFragment().apply {
                arguments = Bundle().apply {
                    putString("kFragmentTitle", TranslationManager.translate("SentOrders"))
                }
            }
        }

        const val Tag = "SentOrdersFragment"
    }

    private val adapter = SentOrdersAdapter()
    /**
     * Null means no date filter, so fetchOrders asks for the selected customer's orders instead.
     */
    private var selectedDate: Date? = null
    lateinit var listHeaderLayout: HeaderFilterLayout
    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var infoTextView: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_orders_sent, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The first lambda lets the header read the current date; the second stores the picked
        // date, which may be null and so clears the filter, and reloads at once.
        listHeaderLayout.prepareForDateFilter(dialogManager, { selectedDate }, { date: Date? ->
            selectedDate = date
            AppAnalyticsTracker.trackAction("filterButtonPressed", pageName)
            fetchOrders()
        })

        swipeRefreshLayout.setOnRefreshListener { fetchOrders() }

        prepareRecyclerView()
        fetchOrders()
    }

    override fun onReceivedBasketUpdated() {
        adapter.notifyDataSetChanged()
    }

    override fun onSelectedOrder(order: PostedHeader) {
        AppAnalyticsTracker.trackAction("onSelectedOrder", pageName)
        pushFragment(OrderDetailsFragment.newInstance(order))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These lateinit views must be bound here because onActivityCreated reads them next;
        // touching them before this would throw.
        listHeaderLayout = view.findViewById(R.id.listHeaderLayout)
        recyclerView = view.findViewById(R.id.recyclerView)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        infoTextView = view.findViewById(R.id.infoTextView)

        // With the header hidden no date can be picked, so selectedDate stays null and the list
        // shows customer orders.
        if (!AppUtils.isAppTypeOne()) {
            listHeaderLayout.visibility = View.GONE
        }
    }

    override fun getFragmentTag(): String {
        return Tag
    }

    override fun onInterceptActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // region Internal
    private fun fetchOrders() {

        AppAnalyticsTracker.trackAction("fetchOrders", pageName)
        dialogManager.showProgress()
        // The swipe spinner is stopped straight away, leaving the progress dialog as the loading
        // indicator until the completion dismisses it.
        swipeRefreshLayout.isRefreshing = false

        // A network exception goes to the session error listener but does not return, so the error
        // or order branch below still runs.
        val apiCompletion: (List<PostedHeader>?, String?, VolleyError?) -> Unit = { orders, error, exception ->
            if (exception != null) {
                conSessionErrorListener.onErrorResponse(exception)
            }

            if (error != null) {
                dialogManager.dismissDialog()
                // On an error string the rows are cleared and the message takes their place.
                adapter.orders = arrayListOf()
                infoTextView.text = error
                infoTextView.visibility = View.VISIBLE
            } else {
                adapter.orders = orders
                dialogManager.dismissDialog()

                // Null and empty results both show zero, as "0" followed by the translated title.
                if (orders.isNullOrEmpty()) {
                    infoTextView.visibility = View.VISIBLE
                    infoTextView.text = "0 ${TranslationManager.translate("SentOrders")}"
                } else {
                    infoTextView.visibility = View.GONE
                }
            }
        }

        if (selectedDate != null) {
            // The title names the filter, with the date written as day-month-year in the
            // "dd-MM-yyyy" pattern.
            listHeaderLayout.titleText = "${TranslationManager.translate("All")} ${WHFormatter.dateToString(selectedDate, "dd-MM-yyyy")}"
            apiRequest.getOrdersByDate(selectedDate!!, apiCompletion)
        } else {
            listHeaderLayout.titleText = TranslationManager.translate("ActiveCustomer")
            apiRequest.getOrdersByCustomer(AppUtils.getSelectedCustomer().id, apiCompletion)
        }
    }

    private fun prepareRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        // The delegate routes row taps to onSelectedOrder, which pushes the details screen.
        adapter.delegate = this
    }
    // endregion
}
