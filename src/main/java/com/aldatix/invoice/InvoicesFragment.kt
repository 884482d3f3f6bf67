/*
 * Shows the selected customer's invoices, either open or closed, as a list with a totals header.
 * The type comes from the arguments that newInstance builds, and onCreate reads it back.
 * onViewCreated binds the views and attaches an empty adapter. onStart and pull-to-refresh both
 * call fetchInvoices, which loads invoices for the current customer and type. The result goes
 * either to the header as an error or to reloadAdapterData, which sums the amounts into the header
 * text. Adapter callbacks open order details, launch the PDF viewer or request an invoice mail.
 */
package com.aldatix.invoice

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.baktat.blgstuttgart.R
import com.aldatix.base.BaseFragment
import com.aldatix.main.activity.MainActivity
import com.aldatix.main.utils.AppAnalyticsTracker
import com.aldatix.models.PostedHeader
import com.aldatix.order.OrderDetailsFragment
import com.aldatix.shared.activities.PdfViewerActivity
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.views.HeaderFilterLayout
import com.aldatix.managers.TranslationManager
import java.math.BigDecimal

class InvoicesFragment : BaseFragment(), InvoicesAdapter.Delegate {
    /**
     * The numeric value is what fetchInvoices sends to getInvoices as the type filter.
     */
    enum class Type(val value: Int) {
        Open(1), Closed(2)
    }
    
    private lateinit var listHeaderLayout: HeaderFilterLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var adapter: InvoicesAdapter
    
    private var type = Type.Open
    
    private fun fetchInvoices() {
        // The pull-to-refresh spinner is stopped at once so only the progress dialog shows while
        // the request runs.
        swipeRefreshLayout.isRefreshing = false
        dialogManager.showProgress()
        
        val customerId = AppUtils.getSelectedCustomer().id
        apiRequest.getInvoices(customerId, type.value) { headers, errormessage, error ->
            conSessionErrorListener.onErrorResponse(error)
            // On error the header shows the message and the list is hidden until the next load
            // succeeds.
            if (errormessage != null) {
                listHeaderLayout.titleText = errormessage
                listHeaderLayout.visibility = View.VISIBLE
                swipeRefreshLayout.visibility = View.GONE
                dialogManager.dismissDialog()
            } else {
                swipeRefreshLayout.visibility = View.VISIBLE
                reloadAdapterData(headers)
                dialogManager.dismissDialog()
            }
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // / MARK: - View Control Methods
    //////////////////////////////////////////////////////////////////////////////////////////////////
    
    private fun initializeViews(root: View) {
        swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout)
        recyclerView = root.findViewById(R.id.recyclerView)
        
        listHeaderLayout = root.findViewById(R.id.listHeaderLayout)
        listHeaderLayout.titleText = ""
        listHeaderLayout.actionButton.visibility = View.GONE
    }
    
    private fun prepareRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = InvoicesAdapter()
        adapter.delegate = this
        recyclerView.adapter = adapter
        
        reloadAdapterData(null)
    }
    
    private fun reloadAdapterData(headers: List<PostedHeader>?) {
        when (type) {
            // The totals header appears only for open invoices and only when the user may see
            // prices; for closed invoices it is always hidden.
            Type.Open -> if (AppUtils.getUser().showPrices) {
                listHeaderLayout.visibility = View.VISIBLE
            } else {
                listHeaderLayout.visibility = View.GONE
            }
            Type.Closed -> listHeaderLayout.visibility = View.GONE
        }
        // Both sums are kept as BigDecimal and converted to Double only for formatting. With gross
        // amounts 100.50 and 20.25 the total is 120.75. A null list, as on first setup, shows 0.0
        // for both lines.
        listHeaderLayout.titleText = StringBuilder().append(TranslationManager.translate("Total"))
                .append(": ")
                .append(AppUtils.formatPrice(headers?.fold(BigDecimal.ZERO) { sum, header -> sum + header.grossAmount }?.toDouble() ?: 0.0))
                .append("\n")
                .append(TranslationManager.translate("RemainingAmount"))
                .append(": ")
                .append(AppUtils.formatPrice(headers?.fold(BigDecimal.ZERO) { sum, header -> sum + header.remainingAmount }?.toDouble() ?: 0.0))
                .toString()
        // The list is assigned after the header text, so onReceivedBasketUpdated can later read it
        // back from the adapter.
        adapter.invoices = headers
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // / MARK: - Lifecycle Methods
    //////////////////////////////////////////////////////////////////////////////////////////////////
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast expects the "type" argument that newInstance stores. A fragment built any other
        // way has no Type here.
        type = arguments?.getSerializable("type") as Type
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_invoices, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeViews(view)
        prepareRecyclerView()
        
        // A refresh repeats the same fetch for the current customer and type.
        swipeRefreshLayout.setOnRefreshListener {
            fetchInvoices()
        }
    }
    
    override fun onStart() {
        super.onStart()
        // Fetching in onStart reloads the list each time the fragment becomes visible again, not
        // just on first creation.
        fetchInvoices()
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
    }
    
    /**
     * Tag is the same constant declared in the companion object.
     */
    override fun getFragmentTag() = Tag
    
    /////////////////////////////////////// InvoicesAdapter.Delegate ///////////////////////////////////////
    override fun onInvoiceSelcted(invoice: PostedHeader) {
        pushFragment(OrderDetailsFragment.newInstance(invoice))
    }
    
    override fun onDownloadPdfButtonPressed(invoice: PostedHeader) {
        AppAnalyticsTracker.trackAction("downloadPdfButtonPressed", pageName)
        // When the host is not a MainActivity, the method returns without launching the viewer.
        // The analytics action has already been tracked by then.
        val activity = activity as? MainActivity
        PdfViewerActivity.launch(invoice, activity ?: return)
    }
    
    override fun onSendMailButtonPressed(invoice: PostedHeader) {
        AppAnalyticsTracker.trackAction("sendMailButtonPressedOnCell", pageName)
        dialogManager.showProgressMessage("")
        
        // The mail request uses the invoice's own customerId, not the currently selected customer,
        // together with its header id and type.
        apiRequest.sendInvoiceMail(invoice.customerId, invoice.postedHeaderId, invoice.type) { result, errorMessage, error ->
            error?.let { conSessionErrorListener.onErrorResponse(it) }
            if (errorMessage != null) {
                dialogManager.dismissDialog()
                dialogManager.showError(errorMessage)
            } else {
                dialogManager.dismissDialog()
                // On success the server's result text is shown under a translated "Success" title.
                dialogManager.showMessage(TranslationManager.translate("Success"), result)
            }
        }
    }
    
    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    
    /**
     * This rebuilds the header from the list the adapter already holds, without a network request.
     */
    override fun onReceivedBasketUpdated() = reloadAdapterData(adapter.invoices)
    
    companion object {
        @JvmStatic
        fun newInstance(type: Type): InvoicesFragment {
            val fragment = InvoicesFragment()
            val bundle = Bundle()
            bundle.putSerializable("type", type)
            // The title is a translated "Open" or "Closed", stored under kFragmentTitle beside the
            // serialized type.
            bundle.putString("kFragmentTitle", TranslationManager.translate(if (type == Type.Open) "Open" else "Closed"))
            fragment.arguments = bundle
            return fragment
        }
        
        const val Tag = "InvoicesFragment"
    }
}
