/*
 * Lists the selected customer's open invoices, lets the user enter an amount per invoice, and
 * sends those amounts to the server as one payment. Open invoices load in getOpenInvoices, and
 * each assignment to headers runs reloadRecyclerViewData. That method recomputes the header totals
 * from selectedPayments and hands the list to the adapter. The adapter receives the same
 * selectedPayments map and calls back to redraw. Sending runs this chain: validate the total,
 * confirm, pick a print type, build a PaymentHeader from the non-zero amounts, post it, show the
 * print screen, then clear the selections and reload.
 */
package com.aldatix.payment.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView.OnItemClickListener
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.baktat.blgstuttgart.R
import com.aldatix.base.BaseFragment
import com.aldatix.main.utils.AppAnalyticsTracker
import com.aldatix.managers.PaymentsManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.PaymentHeader
import com.aldatix.models.PaymentLine
import com.aldatix.models.PostedHeader
import com.aldatix.payment.adapter.OpenPaymentInvoicesAdapter
import com.aldatix.shared.adapters.ListDataAdapter
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.WHFormatter
import com.aldatix.shared.views.HeaderInfoActionLayout
import com.google.gson.JsonArray
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Calendar

class CreatePaymentFragment : BaseFragment() {
    val paymentsManager = PaymentsManager()
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var paymentsRecyclerView: RecyclerView
    /**
     * Every assignment redraws through reloadRecyclerViewData, which reads the lateinit views and
     * adapter. So this must not be assigned before onViewCreated has run prepareRecyclerView.
     */
    var headers: List<PostedHeader> = ArrayList()
        set(value) {
            field = value
            reloadRecyclerViewData(value)
        }

    lateinit var adapter: OpenPaymentInvoicesAdapter
    /**
     * Keyed by postedHeaderId with the entered amount. Entries holding zero stay in the map but
     * are skipped when counting, totalling and building payment lines.
     */
    var selectedPayments = HashMap<String, BigDecimal>()

    lateinit var totalInvoicesCountView: AppCompatTextView
    lateinit var totalAmountView: AppCompatTextView
    lateinit var sendButton: AppCompatImageButton
    companion object {
        const val Tag = "CreatePaymentFragment"

        @JvmStatic
        fun newInstance() = CreatePaymentFragment().apply {
            arguments = Bundle().apply {
                putString("kFragmentTitle", TranslationManager.translate("Open"))
            }
        }
    }

    override fun getFragmentTag(): String = CreatePaymentFragment.Tag

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_create_payment, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Releases the manager that every server call in this fragment goes through.
        paymentsManager.deInit()
    }

    override fun onResume() {
        super.onResume()

        // The first header stands for the whole list, because getOpenInvoices loads the list for
        // one customer id. With no selected customer the id is compared against an empty string,
        // so a stored list triggers a reload.
        if (headers.isEmpty() || !headers[0].customerId!!.contentEquals(AppUtils.getSelectedCustomer()?.id ?: "")) {
            getOpenInvoices()
        } else {
            // The same customer's list is kept, and only the totals and rows are redrawn, so
            // entered amounts survive a resume.
            reloadRecyclerViewData()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        paymentsRecyclerView = view.findViewById(R.id.paymentsRecyclerView)

        view.findViewById<HeaderInfoActionLayout>(R.id.listHeaderLayout).apply {
            totalInvoicesCountView = this.titleTextView
            totalAmountView = this.subtitleTextView
            sendButton = this.actionButton.apply { setImageResource(R.drawable.ic_send) }
        }

        swipeRefreshLayout.setOnRefreshListener {
            // The swipe spinner is dropped at once because getOpenInvoices shows its own progress
            // dialog.
            swipeRefreshLayout.isRefreshing = false
            getOpenInvoices()
        }

        sendButton.setOnClickListener {
            // Returns when nothing is selected or every entered amount is zero; for example {A: 0,
            // B: 0} does nothing, while {A: 0, B: 5} continues.
            if (selectedPayments.values.none { it.compareTo(BigDecimal(0)) != 0 }) {
                return@setOnClickListener
            }
            AppAnalyticsTracker.trackAction("sendButtonPressed", pageName)

            // Individual amounts may be negative as long as their sum is not. For example, 100 and
            // -30 pass with 70, while 20 and -50 fail with -30.
            val error = validatePayment()
            if (error != null) {
                dialogManager.showError(error)
                return@setOnClickListener
            }

            val dialog = AlertDialog.Builder(it.context)
            dialog.setMessage(TranslationManager.translate("AreYouSureToSendPayment"))
            dialog.setPositiveButton(
                TranslationManager.translate("OK")
            ) { _, _ ->
                dialogManager.showProgress()

                // Calls the no-argument overload, which decides the print type before posting.
                sendPaymentToServer()
            }
            dialog.setNegativeButton(
                TranslationManager.translate("Cancel"), null
            )
            dialog.show()
        }

        prepareRecyclerView()
    }

    private fun getPostedHeaderWithId(postedHeaderId: String): PostedHeader? {
        headers.forEach {
            // A linear scan that returns the first header whose id matches, or null if none does.
            if (it.postedHeaderId!!.contentEquals(postedHeaderId)) {
                return it
            }
        }

        return null
    }

    /**
     * Sends the payment to the server with the given print-out document type
     * and shows the print screen for the document returned by the server.
     *
     * @param type the print-out type: 0 -> HTML print screen, 1 -> Zebra
     * printer
     */
    private fun sendPaymentToServer(type: Int) {
        AppAnalyticsTracker.trackAction("sendPaymentToServerWithType", pageName)
        dialogManager.showProgressMessage("")

        paymentsManager.sendPaymentToServer(
            (AppUtils.getSelectedCustomer().id),
            preparePaymentHeader(),
            type,
        ) { response, error, conSessionError ->
            conSessionError?.let {
                conSessionErrorListener.onErrorResponse(it)
            }

            if (error != null) {
                dialogManager.dismissDialog()
                dialogManager.showError(error)

                return@sendPaymentToServer
            }

            // The progress dialog is dismissed only in the print callback, after the print screen
            // reports back, with or without an error.
            showPrintScreenFor(response.responseBody?.asString, type) {
                dialogManager.dismissDialog()

                if (it != null) {
                    dialogManager.showError(it)
                }
            }

            // Runs right after the print screen is requested, without waiting for its callback.
            // getOpenInvoices then shows progress again and replaces the list.
            selectedPayments.clear()
            getOpenInvoices()
        }
    }

    /**
     * Lets the user select a print-out document type when more than one is
     * configured, then sends the payment to the server.
     */
    private fun sendPaymentToServer() {
        AppAnalyticsTracker.trackAction("sendPaymentToServer", pageName)

        val type = AppUtils.getAppSetting().paymentDocumentPrintOutTypes
        // With several configured print-out types the user picks one from a list, and that
        // option's code is parsed to the Int type. With one or no types configured, type 0 (HTML)
        // is used.
        if (type.size > 1) {
            val view = LayoutInflater.from(context).inflate(R.layout.dialogbox_listdata, null)
            val listView = view.findViewById<ListView>(R.id.listView)
            val adapter = ListDataAdapter(context, type)
            listView.adapter = adapter
            listView.onItemClickListener = OnItemClickListener { _, _, position, _ ->
                val option = type[position]

                sendPaymentToServer(option.code.toInt())
            }

            dialogManager.showView(view)
        } else {
            sendPaymentToServer(0)
        }
    }

    /**
     * Shows the print screen for the document sent back from the server.
     */
    fun showPrintScreenFor(
        data: String?,
        printType: Int,
        callback: (error: String?) -> Unit,
    ) {
        // For HTML, a null body becomes an empty string. The Zebra path receives the body as it
        // came back.
        if (printType == 0) {
            paymentsManager.showPrinterScreenWithHtml(context, data ?: "", callback)
        } else if (printType == 1) {
            paymentsManager.showZebraPrinterSelectionScreen(context, data, callback)
        }
    }

    private fun preparePaymentHeader(): PaymentHeader {
        val paymentHeader = PaymentHeader()
        val paymentLines = ArrayList<PaymentLine>()

        // Only non-zero amounts whose id still matches a loaded header become payment lines. Ids
        // with no matching header are dropped without notice.
        this.selectedPayments.forEach { (id, value) ->
            if (value.compareTo(BigDecimal(0)) == 0) {
                return@forEach
            }

            val postedHeader = getPostedHeaderWithId(id)
            if (postedHeader != null) {
                paymentLines.add(
                    PaymentLine(
                        postedHeader.type,
                        postedHeader.postedHeaderId,
                        value,
                    ),
                )
            }
        }

        paymentHeader.paymentLines = paymentLines
        // The payment is stamped with the device's current time.
        paymentHeader.date = Calendar.getInstance().time

        return paymentHeader
    }

    private fun validatePayment(): String? {
        var totalAmount = BigDecimal(0)
        this.selectedPayments.forEach { (id, value) ->
            value?.let {
                totalAmount = totalAmount.add(it)
            }
        }

        // compareTo returns -1, 0 or 1, so "> -1" accepts a total of zero or more.
        return if (totalAmount.compareTo(BigDecimal(0)) > -1) {
            null
        } else {
            TranslationManager.translate("TotalAmountCanNotBeNegative")
        }
    }

    private fun prepareRecyclerView() {
        // The first callback lets the adapter redraw the totals after an amount changes, and the
        // second shows its error messages.
        adapter =
            OpenPaymentInvoicesAdapter(
                selectedPayments,
                { reloadRecyclerViewData() },
                { dialogManager.showError(it) },
            )

        paymentsRecyclerView.layoutManager = LinearLayoutManager(context)
        paymentsRecyclerView.adapter = adapter
    }

    private fun reloadRecyclerViewData(data: List<PostedHeader> = headers) {
        // Placeholders that are replaced below once the totals are computed.
        totalInvoicesCountView.text = " - "
        totalAmountView.text = " - "

        var totalAmount = BigDecimal(0)
        var invoicesCount = 0
        // Only non-zero amounts count. For example, {A: 100, B: 0, C: -20} gives a count of 2 and
        // a total of 80.
        selectedPayments.forEach { (id, value) ->
            value?.let {
                if (it.compareTo(BigDecimal(0)) == 0) {
                    return@forEach
                }

                totalAmount = totalAmount.add(it)
                invoicesCount++
            }
        }

        totalInvoicesCountView.text = String.format(
            "%d %s",
            invoicesCount,
            TranslationManager.translate("Invoices"),
        )
        totalAmountView.text = String.format(
            "%s %s %s",
            TranslationManager.translate("Total"),
            AppUtils.getAppSetting().applicationCurrency,
            WHFormatter.stringFromNumber(
                totalAmount,
                0,
                2,
            ),
        )

        // The rows are loaded last, from the list passed in, which defaults to the current
        // headers.
        adapter.loadData(data)
    }

    fun getOpenInvoices() {
        dialogManager.showProgress()
        // Selections are cleared before the fetch, and the empty headers assignment redraws the
        // list and totals as empty while the request runs.
        selectedPayments.clear()
        this.headers = ArrayList()

        val customerId = AppUtils.getSelectedCustomer().id
        paymentsManager.getOpenInvoices(customerId) { response, error, conSessionError ->
            conSessionError?.let {
                conSessionErrorListener.onErrorResponse(it)
            }

            if (error != null) {
                dialogManager.dismissDialog()
                dialogManager.showError(error)

                // On error the headers stay empty, so the next resume fetches again.
                return@getOpenInvoices
            }

            // Expects the response body to be a JSON array. A parse result of null becomes an
            // empty list, and the assignment triggers the redraw.
            val payloadArr = response.responseBody as JsonArray
            this.headers = PostedHeader.parseAsList(payloadArr) ?: ArrayList()

            dialogManager.dismissDialog()
        }
    }

    /**
     * This screen does not react to activity results.
     */
    override fun onInterceptActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
    }

    /**
     * Basket changes do not affect this screen.
     */
    override fun onReceivedBasketUpdated() {}

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
