/*
 * Lists the current user's parked sales headers and lets the user resume one of them. After the
 * view is created, the list is bound to a ParkedOrdersAdapter whose delegate is this fragment.
 * reloadData runs on every start and on every basket update, and queries the realm. A sales person
 * sees all of their parked headers, and headers of customers flagged deleted are removed first;
 * any other user sees only the selected customer's headers. A tap reaches onClickChangeParkState,
 * which checks the customer and may ask for confirmation, and then validateCustomer decides how
 * the order is continued.
 */
package com.aldatix.order

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import com.baktat.blgstuttgart.R
import com.aldatix.base.BaseFragment
import com.aldatix.main.activity.CustomerSelectionActivity
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Customer
import com.aldatix.models.SalesHeader
import com.aldatix.shared.utils.KotlinUtils
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.views.HeaderFilterLayout

/**
 * Implementing ChangeParkStateListener lets adapter rows call back into onClickChangeParkState.
 */
class ParkedOrdersFragment : BaseFragment(), ParkedOrdersAdapter.ChangeParkStateListener {

    /**
     * These three lateinit fields are assigned in onViewCreated, so reading them before then
     * throws.
     */
    lateinit var listHeaderLayout: HeaderFilterLayout

    lateinit var listView: ListView

    lateinit var adapter: ParkedOrdersAdapter

    override fun getFragmentTag(): String {
        return Tag
    }

    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    private fun changeBasketParkStatus(salesHeader: SalesHeader) {

        BasketManager.continueOrder(salesHeader)
    }

    private fun prepareListView() {

        // The adapter shares the fragment's realm; it must exist before reloadData calls loadData,
        // which holds because onViewCreated runs before onStart.
        adapter = ParkedOrdersAdapter(context, realm)
        adapter.delegate = this
        listView.adapter = adapter
    }

    private fun reloadData() {

        if (AppUtils.isSalesPerson()) {

            // A null customer id is mapped to "", and so is a null header customerId below, so
            // they compare equal rather than being skipped.
            val deletedCustomerIds = realm
                .where(Customer::class.java)
                .equalTo("isDeleted", true)
                .findAll().map { it.id ?: "" }

            // Realm results are live, so headers deleted in the transaction below drop out of this
            // list before it reaches the adapter and the title count.
            val salesHeaders = realm
                .where(SalesHeader::class.java)
                .equalTo("status", SalesHeader.Status.Parked.value)
                .equalTo("userId", AppUtils.getUser().id)
                .findAll()

            val salesHeaderIdsToBeDeleted: MutableList<String> = mutableListOf()

            for (salesHeader in salesHeaders) {
                val customerId = salesHeader.customerId ?: ""
                if (deletedCustomerIds.contains(customerId)) {
                    salesHeaderIdsToBeDeleted.add(salesHeader.id)
                }
            }

            // Parked orders of deleted customers are removed
            realm.executeTransaction {
                // Deletion is by id inside one transaction, matching the ids collected from the
                // query above.
                realm.where(SalesHeader::class.java)
                    .`in`("id", salesHeaderIdsToBeDeleted.toTypedArray())
                    .findAll().deleteAllFromRealm()
            }

            adapter.loadData(salesHeaders)

            // With three remaining headers the title reads "3 " followed by the translated
            // "ParkedOrders" text.
            listHeaderLayout.titleText = "${salesHeaders.size} ${TranslationManager.translate("ParkedOrders")}"

        } else {

            // Unlike the sales-person branch, this query also filters by the selected customer and
            // deletes nothing.
            val salesHeaders = realm
                .where(SalesHeader::class.java)
                .equalTo("status", SalesHeader.Status.Parked.value)
                .equalTo("customerId", AppUtils.getSelectedCustomer().id)
                .equalTo("userId", AppUtils.getUser().id)
                .findAll()

            adapter.loadData(salesHeaders)

            listHeaderLayout.titleText = "${salesHeaders.size} ${TranslationManager.translate("ParkedOrders")}"
        }
    }

    /**
     * Resumes the order directly when no customer switch is needed; otherwise switches customer
     * first.
     */
    private fun validateCustomer(salesHeader: SalesHeader) {

        if (AppUtils.isSalesPerson()) {

            val customerId = AppUtils.getSelectedCustomer()?.id
            val herderCustomerId = salesHeader.customerId

            // A sales person continues directly only when a customer is selected and it is the
            // header's own customer.
            if (customerId != null && customerId == herderCustomerId) {

                changeBasketParkStatus(salesHeader)
                activityFragmentRouter?.presentBasket(false)

            } else {

                // If the context or the header's customer id is null, nothing happens; otherwise
                // controlSelectedCustomer receives a callback that does the continuing.
                context?.let { ctx ->

                    herderCustomerId?.let { headerCustomerId ->
                        KotlinUtils.controlSelectedCustomer(ctx, realm, headerCustomerId, { _, _ ->

                            changeBasketParkStatus(salesHeader)

                            // Once the order is continued, customer selection is opened for the
                            // header's customer rather than showing the basket.
                            CustomerSelectionActivity.startSelection(activity, headerCustomerId)

                        }, null)
                    }
                }
            }

        } else {
            // A user who is not a sales person only ever sees the selected customer's headers, so
            // no customer check is needed here.
            changeBasketParkStatus(salesHeader)
            activityFragmentRouter?.presentBasket(false)
        }
    }

    /**
     * A null sender is ignored.
     */
    override fun onClickChangeParkState(sender: SalesHeader?) {

        sender?.let { salesHeader ->

            val salesHeaderCustomer = Customer.getCustomer(realm, salesHeader.customerId)
            // A missing or deleted customer blocks resuming; the user only gets a message.
            if (salesHeaderCustomer == null || salesHeaderCustomer.isDeleted) {
                dialogManager.showMessage("", TranslationManager.translate("CustomerInactive"))
                return
            }

            val sc = AppUtils.getSelectedCustomer()
            // The block prompt is shown only when the header belongs to the selected customer; a
            // null header customerId compares as "".
            if (sc != null && sc.id == (salesHeader.customerId ?: "")) {

                // blockStatus 1 and 2 each choose their own confirmation text; any other value
                // means no prompt.
                val alertMessage = when (salesHeaderCustomer.blockStatus) {
                    1 -> TranslationManager.translate("CustomerIsBlockedToShipAreYouSure")
                    2 -> TranslationManager.translate("CustomerIsBlockedToInvoiceAreYouSure")
                    else -> null
                }

                // Yes continues through validateCustomer; No just dismisses the dialog and leaves
                // the order parked.
                if (alertMessage != null) {
                    AlertDialog.Builder(context)
                        .setTitle("")
                        .setMessage(alertMessage)
                        .setPositiveButton(TranslationManager.translate("Yes")) { dialog, which ->
                            validateCustomer(salesHeader)
                        }
                        .setNegativeButton(TranslationManager.translate("No"), null)
                        .show()
                } else {
                    validateCustomer(salesHeader)
                }

            } else {
                // When the header belongs to another customer, no block prompt is shown here.
                validateCustomer(salesHeader)
            }
        }
    }

    //// Fragment ////////////////////////////////////////////////////////////////////////////////////

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_orders_parked, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listHeaderLayout = view.findViewById(R.id.listHeaderLayout)
        // The header's action button is hidden, so it shows only the title.
        listHeaderLayout.actionButton.visibility = View.GONE

        listView = view.findViewById(R.id.listView)

        prepareListView()
    }

    override fun onStart() {
        super.onStart()

        // Reloading on every start shows changes made while the fragment was not visible.
        reloadData()
    }

    /**
     * Basket changes can park or resume orders, so the list and its count are rebuilt.
     */
    override fun onReceivedBasketUpdated() {
        reloadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Returned by getFragmentTag.
         */
        const val Tag = "ParkedOrdersFragment"

        @JvmStatic
        fun newInstance(): ParkedOrdersFragment {
            return ParkedOrdersFragment().apply {
                arguments = Bundle().apply {
                    // The title is translated once, when the instance is created, and stored under
                    // "kFragmentTitle".
                    putString("kFragmentTitle", TranslationManager.translate("ParkedOrders"))
                }
            }
        }
    }
}
