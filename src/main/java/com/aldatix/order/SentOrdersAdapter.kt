/*
 * RecyclerView adapter that shows posted order headers and reports a tapped row to a delegate.
 * Assigning the orders list refreshes every row. Each row is filled by OrderViewHolder.bind, and
 * its click listener passes that row's order to delegate.onSelectedOrder.
 */
package com.aldatix.order

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.baktat.blgstuttgart.R
import com.aldatix.managers.TranslationManager
import com.aldatix.models.PostedHeader
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.WHFormatter
import com.aldatix.shared.utils.safe

class SentOrdersAdapter : RecyclerView.Adapter<SentOrdersAdapter.OrderViewHolder>() {

    /**
     * The setter calls notifyDataSetChanged, so assign a new list rather than mutate the old one;
     * null shows zero rows.
     */
    var orders: List<PostedHeader>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * As a fun interface, the delegate can be given as a lambda.
     */
    fun interface SentOrderDelegate {
        fun onSelectedOrder(order: PostedHeader)
    }

    var delegate: SentOrderDelegate? = null

    override fun getItemCount(): Int {
        return orders?.size ?: 0
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {

        // If orders is null, the holder is left unbound.
        orders?.get(position)?.let { order ->

            holder.bind(order)
            // The listener is reset on each bind and captures this row's order, so a recycled view
            // reports the order it currently shows.
            holder.itemView.setOnClickListener { delegate?.onSelectedOrder(order) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        return OrderViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.listitem_orders, parent, false)
        )
    }

    //// View Holder /////////////////////////////////////////////////////////////////////////////////

    class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Child views are looked up once per holder, not on every bind.
         */
        private val statusView: AppCompatTextView = itemView.findViewById(R.id.orderStatusView)
        private val orderNoView: AppCompatTextView = itemView.findViewById(R.id.orderNoView)
        private val orderDateView: AppCompatTextView = itemView.findViewById(R.id.orderDateView)
        private val netAmountView: AppCompatTextView = itemView.findViewById(R.id.netAmountView)
        private val grossAmountView: AppCompatTextView = itemView.findViewById(R.id.grossAmountView)
        private val addressView: AppCompatTextView = itemView.findViewById(R.id.addressView)

        fun bind(order: PostedHeader) {
            statusView.text = TranslationManager.translate(order.statusDescriptionKey)
            orderNoView.text = order.headerDescription
            orderDateView.text = WHFormatter.dateToString(order.date, "dd/MM/yyy")
            addressView.text = order.shipToAddress safe (order.address ?: "")

            // The user's showPrices flag decides, on each bind, whether amounts or "-" are shown.
            val user = AppUtils.getUser()
            if (user.showPrices) {
                // Both amounts are converted to Double before being formatted.
                netAmountView.text = AppUtils.formatPrice(order.amount.toDouble())
                grossAmountView.text = AppUtils.formatPrice(order.grossAmount.toDouble())
            } else {
                netAmountView.text = "-"
                grossAmountView.text = "-"
            }
        }
    }
}
