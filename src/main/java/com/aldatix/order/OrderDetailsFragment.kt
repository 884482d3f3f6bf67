/*
 * Shows the lines of one posted header, an order or otherwise an invoice, passed in through the
 * fragment arguments. onCreate reads the header first, onViewCreated binds the views, and
 * onActivityCreated then builds the adapter and the refresh handler, so both the header and the
 * views are set before they are used. Every resume and every pull-to-refresh fetches the lines
 * again through the API, and the callback fills the list and the totals. Tapping a line opens an
 * item details screen.
 */
package com.aldatix.order

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.VolleyError
import com.baktat.blgstuttgart.R
import com.aldatix.base.BaseFragment
import com.aldatix.item.activity.ItemDetailsActivity
import com.aldatix.item.activity.NewItemDetailActivity
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Item
import com.aldatix.models.PostedHeader
import com.aldatix.models.PostedHeaderDocumentType
import com.aldatix.models.PostedLine
import com.aldatix.shared.utils.AppUtils

class OrderDetailsFragment : BaseFragment(), OrderDetailsAdapter.LineClickListener {
  lateinit var swipeRefreshLayout: SwipeRefreshLayout
  lateinit var recyclerView: RecyclerView
  lateinit var itemCountView: AppCompatTextView
  lateinit var messageTextView: AppCompatTextView
  lateinit var netAmountView: AppCompatTextView
  lateinit var taxAmountView: AppCompatTextView
  lateinit var txtVatAmount: AppCompatTextView
  lateinit var txtNetAmount: AppCompatTextView
  lateinit var header: PostedHeader
  lateinit var adapter: OrderDetailsAdapter

  companion object {
    /**
     * The "header" key must match the one read in onCreate, and the header is stored as a
     * Serializable so that it can travel in the arguments Bundle.
     */
    @JvmStatic
    fun newInstance(header: PostedHeader): OrderDetailsFragment {
      val fragment = OrderDetailsFragment()
      val bundle = Bundle()
      bundle.putString("kFragmentTitle", TranslationManager.translate("OrderDetail"))
      bundle.putSerializable("header", header)
      fragment.arguments = bundle
      return fragment
    }
  }

  /**
   * The adapter is told whether the header is an order; any other document type counts as not an
   * order.
   */
  private fun prepareRecyclerView() {
    val isOrder = header.postedHeaderDocumentType == PostedHeaderDocumentType.TypeOrder
    adapter = OrderDetailsAdapter(isOrder)
    adapter.delegate = this
    recyclerView.layoutManager = LinearLayoutManager(context)
    recyclerView.adapter = adapter
  }

  /**
   * Shows a progress dialog that both branches of the callback dismiss. Orders and invoices use
   * different endpoints but share one callback.
   */
  private fun reloadData() {
    dialogManager.showProgress()
    // A Volley error goes to the session error listener first. The message string then picks the
    // branch: a non-null message is shown inline and as an error dialog, otherwise the list and
    // the totals are shown.
    val completion: (List<PostedLine>?, String?, VolleyError?) -> Unit = { list, s, error ->
      error?.let {
        conSessionErrorListener.onErrorResponse(it)
      }
      if (s != null) {
        messageTextView.text = s
        messageTextView.visibility = View.VISIBLE
        dialogManager.dismissDialog()
        dialogManager.showError(s)
      } else {
        messageTextView.visibility = View.GONE
        itemCountView.text = "${list?.size} ${TranslationManager.translate("Items")}"
        netAmountView.text = TranslationManager.translate("TotalNoTax")
        taxAmountView.text = TranslationManager.translate("Tax")
        // The totals come from the header that was passed in, not from the fetched lines, so a
        // refresh does not change them.
        txtNetAmount.text = AppUtils.formatPrice(header.amount.toDouble())
        txtVatAmount.text = AppUtils.formatPrice(header.vatAmount.toDouble())

        adapter.lines = list
        dialogManager.dismissDialog()
      }
    }
    if (header.postedHeaderDocumentType == PostedHeaderDocumentType.TypeOrder) {
      apiRequest.getOrderDetails(header.customerId, header.postedHeaderId, completion)
    } else {
      // Invoices also send the header's type, which the order request does not take.
      apiRequest.getInvoiceDetails(
        header.customerId,
        header.postedHeaderId,
        header.type,
        completion
      )
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    header = arguments!!.getSerializable("header") as PostedHeader
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_order_details, container, false)
  }

  /**
   * The item id travels as the "selectedItemId" extra to whichever details screen the design
   * setting picks. The local Realm lookup below only matters for the older screen.
   */
  override fun onLineClick(postedLine: PostedLine) {
    val intent = if (AppUtils.getAppSetting().newDesignEnabled) {
      Intent(context, NewItemDetailActivity::class.java)
    } else {
      Intent(context, ItemDetailsActivity::class.java)
    }

    intent.putExtra("selectedItemId", postedLine.itemId)
    val tmpItem = Item.getItemQuery(realm, postedLine.itemId, false).findFirst()

    if (AppUtils.getAppSetting().newDesignEnabled) {
      context!!.startActivity(intent)
    } else if (tmpItem != null && !ItemDetailsActivity.isActivityStateOpen) {
      context!!.startActivity(intent)
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    prepareRecyclerView()
    swipeRefreshLayout.setOnRefreshListener(object : androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {
      override fun onRefresh() {
        // The swipe spinner stops at once, and reloadData's progress dialog shows the loading
        // instead.
        swipeRefreshLayout.setRefreshing( false)
        reloadData()
      }
         })
  }

  /**
   * Rebinds the visible rows without fetching the lines again.
   */
  override fun onReceivedBasketUpdated() {
    adapter.notifyDataSetChanged()
  }

  override fun getFragmentTag(): String = "OrderDetailsFragment"

  override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

  /**
   * Loads on every resume, so coming back from an item screen refreshes the list.
   */
  override fun onResume() {
    super.onResume()
    reloadData()
  }

  /**
   * Runs before onActivityCreated, so these views exist when prepareRecyclerView and the refresh
   * listener use them.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
    recyclerView = view.findViewById(R.id.recyclerView)
    itemCountView = view.findViewById(R.id.itemCountView)
    messageTextView = view.findViewById(R.id.messageTextView)
    netAmountView = view.findViewById(R.id.netAmountView)
    taxAmountView = view.findViewById(R.id.taxAmountView)
    txtNetAmount = view.findViewById(R.id.txtNetAmount)
    txtVatAmount = view.findViewById(R.id.txtVatAmount)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
