/*
 * Shows one completed payment: the PaymentHeader passed through the arguments supplies both the
 * header text and the rows of the line list. onCreate reads the header, and onViewCreated then
 * relies on it to fill the RecyclerView and the info layout, so arguments built by newInstance
 * must be present before the view is created. The header's action button requests a payment
 * document from the server. The print-out type comes from the app settings, and the result is
 * shown as HTML or handed to a Zebra printer selection screen. The PaymentsManager lives as long
 * as the fragment and is released in onDestroy.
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
import com.baktat.blgstuttgart.R
import com.aldatix.base.BaseFragment
import com.aldatix.managers.PaymentsManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.PaymentHeader
import com.aldatix.payment.adapter.PaymentLinesAdapter
import com.aldatix.shared.adapters.ListDataAdapter
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.WHFormatter
import com.aldatix.shared.views.HeaderInfoActionLayout
import java.math.BigDecimal

class CompletedPaymentFragment : BaseFragment()  {

    lateinit var listHeaderLayout: HeaderInfoActionLayout
    lateinit var paymentsRecyclerView: RecyclerView

    lateinit var header: PaymentHeader

    lateinit var adapter: PaymentLinesAdapter

    val paymentsManager: PaymentsManager = PaymentsManager()

    override fun getFragmentTag(): String = Tag

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The "header" key matches the one newInstance writes, and the value is cast to
        // PaymentHeader.
        arguments?.let {
            header = it.getSerializable("header") as PaymentHeader
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()

        // The manager belongs to the fragment rather than its view, so it is released here and not
        // in onDestroyView.
        paymentsManager.deInit()
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onReceivedBasketUpdated() {

    }

    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_completed_payment, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        paymentsRecyclerView = view.findViewById(R.id.paymentsRecyclerView)

        listHeaderLayout = view.findViewById(R.id.listHeaderLayout)
        listHeaderLayout.actionButton.setOnClickListener {

            val settings = AppUtils.getAppSetting()

            val printOutFormats = settings.paymentDocumentPrintOutTypes
            // Two or more configured formats open a picker, exactly one is used directly, and none
            // falls back to type 0. A code is parsed with Integer.parseInt, which throws
            // NumberFormatException if it is not an integer.
            when {
                // Several print-out types: let the user pick one from a list
                printOutFormats.size > 1 -> {

                    val dialogView = LayoutInflater.from(context).inflate(R.layout.dialogbox_listdata, null)
                    val listView = dialogView.findViewById<ListView>(R.id.listView)

                    val adapter = ListDataAdapter(context, printOutFormats)
                    listView.adapter = adapter
                    // The position indexes printOutFormats directly because the list adapter was
                    // built from that same list. The picker dialog is dismissed before the request
                    // starts.
                    listView.setOnItemClickListener{  _, _, position, _ ->
                        dialogManager.dismissDialog()
                        val outFormat = printOutFormats[position].code
                        getPaymentDocumentFor(header, Integer.parseInt(outFormat))
                    }

                    dialogManager.showView(dialogView)
                }
                printOutFormats.size == 1 -> {
                    val outFormat = printOutFormats.first().code
                    getPaymentDocumentFor(header, Integer.parseInt(outFormat))
                }
                else -> getPaymentDocumentFor(header, 0)
            }


        }

        prepareRecyclerView()
        prepareInfoLayout()

    }

    /**
     * Only types 0 (HTML screen) and 1 (Zebra printer selection) are handled. For any other type
     * the progress message is dismissed and nothing is shown.
     */
    fun getPaymentDocumentFor(paymentHeader: PaymentHeader, type: Int) {
        // Every branch of the response callback dismisses this progress dialog: on error, after
        // the HTML screen reports back, before the Zebra screen opens, and for any other type.
        dialogManager.showProgressMessage("")
        paymentsManager.getPaymentDocumentFromServerFor(paymentHeader.customerId, paymentHeader.id, type) { response, error, con ->

            con?.apply {
                conSessionErrorListener.onErrorResponse(this)
            }

            if (error != null) {
                dialogManager.dismissDialog()
                dialogManager.showError(error)
            } else {
                when (type) {
                    0 -> {
                        // A missing body becomes an empty string here, while the type 1 branch
                        // passes a null body through unchanged.
                        val responseBody = response.responseBody?.asString ?: ""
                        paymentsManager.showPrinterScreenWithHtml(context, responseBody) {
                            dialogManager.dismissDialog()
                            if (it != null) {
                                dialogManager.showError(it)
                            }
                        }
                    }
                    1 -> {
                        dialogManager.dismissDialog()
                        val responseBody = response.responseBody
                        paymentsManager.showZebraPrinterSelectionScreen(context, responseBody?.asString, null)
                    }
                    else -> dialogManager.dismissDialog()
                }
            }
        }
    }

    private fun prepareInfoLayout() {
        // The title reads as the payment date in dd-MM-yyyy HH:mm form, then " / ", then the
        // header id.
        listHeaderLayout.titleTextView.text = "${WHFormatter.dateToString(header.date, "dd-MM-yyyy HH:mm")} / ${header.id}"

        // Amounts are summed as BigDecimal, so for example 10.50 and 4.25 give exactly 14.75. An
        // empty list leaves the total at 0.
        var total = BigDecimal(0)
        header.paymentLines.forEach {
            total = total.add(it.amount)
        }
        listHeaderLayout.subtitleTextView.text = "${AppUtils.getAppSetting().applicationCurrency} ${WHFormatter.stringFromNumber(total, 0, 2)}"
    }

    private fun prepareRecyclerView() {
        val lines = header.paymentLines
        // The adapter is given the header's own list, so the rows and the subtitle total come from
        // the same lines.
        adapter = PaymentLinesAdapter(lines)

        paymentsRecyclerView.layoutManager = LinearLayoutManager(context)
        paymentsRecyclerView.adapter = adapter
    }


    companion object {
        const val Tag = "CompletedPaymentFragment"

        @JvmStatic
        fun newInstance(header: PaymentHeader): CompletedPaymentFragment {
            // The header is stored with putSerializable under "header", the key onCreate reads
            // back. The translated title goes under "kFragmentTitle".
            val args = Bundle().apply {
                putString("kFragmentTitle", TranslationManager.translate("Payment"))
                putSerializable("header", header)
            }

            val fragment = CompletedPaymentFragment()
            fragment.arguments = args

            return fragment
        }

    }
}
