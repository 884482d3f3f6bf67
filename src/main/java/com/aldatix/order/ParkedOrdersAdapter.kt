/*
 * Lists parked sales headers as rows, each with its amounts, a title and a continue button.
 * loadData supplies the Realm results and triggers a rebind. getView reuses row views through a
 * ViewHolder kept in the view tag and recalculates the amounts for the selected customer's orders.
 * It builds the title from the date, adding the customer and address for sales persons. The button
 * hands its row's header to the delegate.
 */
package com.aldatix.order

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import com.baktat.blgstuttgart.R
import com.aldatix.EdafApplication
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Customer
import com.aldatix.models.SalesHeader
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.useInTransaction
import io.realm.Realm
import io.realm.RealmResults

/**
 * The passed realm is used to read customers, while recalculating amounts writes through the
 * application's Realm from realmInstance.
 */
class ParkedOrdersAdapter(private val context: Context?, private val realm: Realm) : BaseAdapter() {
  private var parkedOrders: RealmResults<SalesHeader>? = null
  var delegate: ChangeParkStateListener? = null

  interface ChangeParkStateListener {
    fun onClickChangeParkState(salesHeader: SalesHeader?)
  }

  private val realmInstance: Realm
    get() = EdafApplication.getRealm()

  /**
   * Zero until loadData has received results, so the list does not ask getItem for a row before
   * then.
   */
  override fun getCount() = if (parkedOrders == null) 0 else parkedOrders!!.size

  override fun getItem(i: Int): SalesHeader = (if (parkedOrders != null) parkedOrders!![i] else null)!!

  override fun getItemId(i: Int) = i.toLong()

  override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View? {
    var convertView = view
    val holder: ViewHolder
    if (convertView == null) {
      holder = ViewHolder()
      convertView = LayoutInflater.from(context).inflate(R.layout.listitem_orders_parked, null)
      holder.commentView = convertView!!.findViewById(R.id.txtComment)
      holder.noTaxView = convertView.findViewById(R.id.txtBottomNoTax)
      holder.taxView = convertView.findViewById(R.id.txtBottomTax)
      holder.totalView = convertView.findViewById(R.id.txtBottomTotal)
      holder.titleView = convertView.findViewById(R.id.txtOrderTitle)
      holder.actionButton = convertView.findViewById(R.id.changeParkStateButton)

      convertView.tag = holder
    } else {
      holder = convertView.tag as ViewHolder
    }

    val salesHeader = getItem(i)

    // The amounts are recalculated on every bind, so each row shown opens a write transaction;
    // calculateAmounts writes to the managed object, which needs one. It prices and taxes with the
    // selected customer's data, so other customers' orders keep the amounts stored when parked.
    if (salesHeader.customerId == AppUtils.getSelectedCustomerId()) realmInstance.useInTransaction {
      salesHeader.calculateAmounts()
    }

    holder.noTaxView!!.text = AppUtils.formatPrice(salesHeader.amount)
    holder.taxView!!.text = AppUtils.formatPrice(salesHeader.vatAmount)
    holder.totalView!!.text = AppUtils.formatPrice(salesHeader.grossAmount)
    holder.actionButton!!.text = TranslationManager.translate("Continue")

    val description: String
    // For a sales person the title has three lines: the customer name, then address, postcode and
    // city, then the date. Other users see only the date.
    if (AppUtils.isSalesPerson()) {
      // The customer must exist in the local Realm; if it is missing, the non-null assertion
      // throws.
      val customer = realm.where(Customer::class.java)
        .equalTo("id", salesHeader.customerId)
        .findFirst()!!
      var adr2 = java.lang.String.format("%s %s %s", customer.address, customer.postCode, customer.city)
      // A non-empty ship-to code replaces the customer address with that ship-to address, but only
      // when the customer has a matching entry; otherwise the customer address stays.
      if (salesHeader.shipToAddressCode != null && salesHeader.shipToAddressCode!!.isNotEmpty()) {
        val sta = customer.shipToAdresses.where().equalTo("code", salesHeader.shipToAddressCode).findFirst()
        if (sta != null) {
          adr2 = java.lang.String.format("%s %s %s", sta.address, sta.postCode, sta.city)
        }
      }
      description = customer.name + "\n" + adr2 + "\n" + AppUtils.dateTimeFormat.format(salesHeader.date)
    } else {
      description = AppUtils.dateTimeFormat.format(salesHeader.date)
    }
    holder.titleView!!.text = description
    holder.commentView!!.text = salesHeader.comment

    // Set on every bind, so a recycled row always continues the order it currently shows.
    holder.actionButton!!.setOnClickListener {
      delegate?.onClickChangeParkState(salesHeader)
    }

    return convertView
  }

  /**
   * A null argument keeps the current results but still rebinds the list.
   */
  fun loadData(parkedOrders: RealmResults<SalesHeader>?) {
    if (parkedOrders != null) {
      this.parkedOrders = parkedOrders
    }
    notifyDataSetChanged()
  }

  /**
   * Caches a row's child views so findViewById runs only when a row view is first inflated.
   */
  private class ViewHolder {
    var noTaxView: TextView? = null
    var taxView: TextView? = null
    var totalView: TextView? = null
    var titleView: TextView? = null
    var commentView: TextView? = null
    var actionButton: Button? = null
  }
}
