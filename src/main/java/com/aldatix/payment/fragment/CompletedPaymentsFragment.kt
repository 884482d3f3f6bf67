/*
 * Shows completed payments, either for the currently selected customer or for a chosen date, and
 * lets the user open or print each one. onViewCreated binds the views and the pull-to-refresh
 * listener. onActivityCreated then wires the date filter and builds the adapter, and onResume
 * fetches the history. getPaymentHistory clears and then refills paymentHeaders, whose setter
 * pushes every new list into the header title and the adapter. The print button picks a document
 * type from the app settings, and getPaymentDocumentFor fetches that document and hands it to
 * either the HTML printer screen or the Zebra printer selection.
 */
package com.aldatix.payment.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.VolleyError
import com.baktat.blgstuttgart.R
import com.aldatix.base.BaseFragment
import com.aldatix.managers.PaymentsManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.BaseResponse
import com.aldatix.models.PaymentHeader
import com.aldatix.payment.adapter.CompletedPaymentsAdapter
import com.aldatix.shared.adapters.ListDataAdapter
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.WHFormatter
import com.aldatix.shared.views.HeaderFilterLayout
import com.google.gson.JsonArray
import java.util.Date
import kotlin.jvm.JvmStatic

class CompletedPaymentsFragment: BaseFragment() {

    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var paymentsRecyclerView : RecyclerView
    lateinit var adapter: CompletedPaymentsAdapter
    lateinit var listHeaderLayout: HeaderFilterLayout
    var selectedDate: Date? = null
    val paymentsManager = PaymentsManager()
    /**
     * Each assignment calls reloadData, which uses listHeaderLayout and adapter, so this may only
     * be set after onViewCreated and prepareRecyclerView have initialized those lateinit fields.
     */
    var paymentHeaders: List<PaymentHeader> = listOf()
        set(newValue) {
            field = newValue
            reloadData()
        }

    override fun getFragmentTag(): String {
        return Tag
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The getter lambda gives the filter the current date, and the callback stores the picked
        // date and refetches. A non-null selectedDate switches getPaymentHistory from the customer
        // query to the date query.
        listHeaderLayout.prepareForDateFilter(dialogManager, { selectedDate },{date->
            this.selectedDate = date
            getPaymentHistory()
        })

        prepareRecyclerView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_completed_payments, container, false)
    }

    override fun onDestroy() {
         super.onDestroy()
        paymentsManager.deInit()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override fun onReceivedBasketUpdated() {

    }

    override fun onResume() {
        super.onResume()
        // Refetching on every resume keeps the list current after returning from a pushed detail
        // fragment.
        getPaymentHistory()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        paymentsRecyclerView = view.findViewById(R.id.paymentsRecyclerView)
        listHeaderLayout = view.findViewById(R.id.listHeaderLayout)

        // The header holds the date filter, so filtering by date is reachable only when the app is
        // type one.
        if (!AppUtils.isAppTypeOne()){
            listHeaderLayout.visibility = View.GONE
        }


        swipeRefreshLayout.setOnRefreshListener {
            // The spinner is stopped at once because getPaymentHistory shows its own progress
            // dialog while loading.
            swipeRefreshLayout.isRefreshing = false
            getPaymentHistory()
        }
    }

    /**
     * Type 0 renders the response body as HTML on the printer screen, and type 1 passes it to the
     * Zebra printer selection screen.
     */
    internal fun getPaymentDocumentFor(paymentHeader: PaymentHeader,type:Int) {

        // prepare Message
        dialogManager.showProgressMessage("")

        paymentsManager.getPaymentDocumentFromServerFor(paymentHeader.customerId, paymentHeader.id, type) { response, errorMessage, errorResponse: VolleyError? ->

            errorResponse?.let {
                // Volley errors are forwarded to the session error listener without returning, so
                // only a non-null errorMessage below stops further handling.
                conSessionErrorListener.onErrorResponse(it)
            }

            // Check for error message
            errorMessage?.let {
                dialogManager.dismissDialog()
                dialogManager.showError(it)
                return@getPaymentDocumentFromServerFor
            }

            if (type == 0){
                // The progress dialog stays up until the printer screen reports back, and a
                // non-null message from it is shown as an error.
                paymentsManager.showPrinterScreenWithHtml(context, response.responseBody?.asString ?: "") { message ->
                    dialogManager.dismissDialog()

                    message?.let {
                        dialogManager.showError(it)
                    }
                }
            }else if (type == 1){
                dialogManager.dismissDialog()
                paymentsManager.showZebraPrinterSelectionScreen(context, response.responseBody?.asString, null)
            }

        }
    }

    private fun getPaymentHistory() {

        dialogManager.showProgressMessage("GettingPayments")

        // Clear list at first
        paymentHeaders = arrayListOf()

        // With a date chosen, payments for that date are requested; otherwise the history of the
        // currently selected customer is requested.
        selectedDate?.let {
            paymentsManager.getPaymentHistories(it) { response, messageError, errorResponse: VolleyError? ->

                errorResponse?.let {
                    conSessionErrorListener.onErrorResponse(it)
                }

                messageError?.let {
                    dialogManager.dismissDialog()

                    dialogManager.showError(it)
                    return@getPaymentHistories
                }

                // The body is cast to a JsonArray, and assigning the parsed list refreshes the
                // adapter through the setter before the dialog is dismissed.
                val jsonArray = response.responseBody as JsonArray
                paymentHeaders = PaymentHeader.parseAsList(jsonArray)

                dialogManager.dismissDialog()
            }

        } ?: kotlin.run {
            paymentsManager.getPaymentHistoryFor(AppUtils.getSelectedCustomer().id) { response, errorMessage, errorResponse: VolleyError? ->
                errorResponse?.let {
                    conSessionErrorListener.onErrorResponse(it)
                }

                errorMessage?.let {
                    dialogManager.dismissDialog()
                    dialogManager.showError(it)
                    return@getPaymentHistoryFor
                }

                val jsonArray = response.responseBody as JsonArray
                paymentHeaders = PaymentHeader.parseAsList(jsonArray)

                dialogManager.dismissDialog()
            }
        }
    }



    private fun prepareRecyclerView() {
        adapter = CompletedPaymentsAdapter(onHeaderSelection = { paymentHeader->
            val completedPaymentFragment = CompletedPaymentFragment.newInstance(paymentHeader)
            pushFragment(completedPaymentFragment)
        },onPrintButtonPressed = { paymentHeader->

            AppUtils.getAppSetting().paymentDocumentPrintOutTypes.let {

                // With several configured print types, a list dialog lets the user pick one, and
                // its code is parsed as the type. With exactly one type, that type is used
                // directly. With none, the code falls back to type 0, the HTML printout.
                if (it.size > 1){
                    // List View
                    val view = LayoutInflater.from(context).inflate(R.layout.dialogbox_listdata, null)
                    val listView = view.findViewById<ListView>(R.id.listView)
                    val adapter = ListDataAdapter(context, it)
                    listView.adapter = adapter
                    // Tapping an item closes the list dialog before getPaymentDocumentFor opens
                    // its own progress dialog.
                    listView.setOnItemClickListener { parent, view, position, id ->
                        dialogManager.dismissDialog()
                        getPaymentDocumentFor(paymentHeader, it[position].code.toInt())
                    }

                    // Show dialog box
                    dialogManager.showView(view)
                }else if (it.size == 1){
                    getPaymentDocumentFor(paymentHeader, it.first().code.toInt())
                }else{
                    getPaymentDocumentFor(paymentHeader, 0)
                }
            }
        })
        paymentsRecyclerView.layoutManager = LinearLayoutManager(context)
        paymentsRecyclerView.adapter = adapter
    }

    private fun reloadData() {

        selectedDate?.let {
            // With a date set, the title combines the translated "All" with the date formatted as
            // dd-MM-yyyy; otherwise it shows the translated active-customer label.
            listHeaderLayout.titleText = TranslationManager.translate("All") + " " + WHFormatter.dateToString(it,"dd-MM-yyyy")
        } ?: kotlin.run {
            listHeaderLayout.titleText = TranslationManager.translate("ActiveCustomer")
        }

        adapter.loadData(paymentHeaders)
    }

    companion object {
        const val Tag = "CompletedPaymentsFragment"

        @JvmStatic
        fun newInstance(): CompletedPaymentsFragment {
            val instance = CompletedPaymentsFragment()

            val bundle = Bundle()
            // The title is translated when the instance is created and stored under the
            // kFragmentTitle argument key.
            bundle.putString("kFragmentTitle", TranslationManager.translate("SentPayments"))
            instance.arguments = bundle
            return instance
        }
    }
}
