/*
 * Shows completed payments as a list ordered newest first by id. Each row shows the header id,
 * customer id, formatted date and the total of its payment lines, with the app currency in front.
 * Tapping a row or its print button passes that header to the caller's callbacks. The print button
 * logs an analytics event first. loadData replaces the whole list and redraws every row.
 */
package com.aldatix.payment.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.baktat.blgstuttgart.R
import com.aldatix.main.utils.AppAnalyticsTracker
import com.aldatix.models.PaymentHeader
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.WHFormatter

import java.math.BigDecimal

class CompletedPaymentsAdapter(val onHeaderSelection: (PaymentHeader) -> Unit, val onPrintButtonPressed: (PaymentHeader) -> Unit) : RecyclerView.Adapter<CompletedPaymentsAdapter.ViewHolder>() {

    private val paymentHeaderList = arrayListOf<PaymentHeader>()

    override fun getItemCount(): Int {
        return paymentHeaderList.count()
    }

    /**
     * A null list counts as empty. The copy is sorted by descending id, so ids 3, 7, 5 are shown
     * as 7, 5, 3.
     */
    fun loadData(paymentHeaderList: List<PaymentHeader>?) {
        this.paymentHeaderList.clear()
        this.paymentHeaderList.addAll((paymentHeaderList ?: listOf()).sortedByDescending { it.id })
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val paymentHeaderList = paymentHeaderList[position]
        holder.bindValue(paymentHeaderList)
        // Holders are recycled, so both listeners are set again on every bind to capture the
        // header now at this position.
        holder.itemView.setOnClickListener { onHeaderSelection(paymentHeaderList) }
        holder.actionButton.setOnClickListener {
            AppAnalyticsTracker.trackAction("printButtonPressed", javaClass.simpleName)
            onPrintButtonPressed(paymentHeaderList)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.listitem_payment_completed, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: AppCompatTextView = itemView.findViewById(R.id.titleTextView)
        private val paymentDateView: AppCompatTextView = itemView.findViewById(R.id.paymentDateView)
        private val customerNoView: AppCompatTextView = itemView.findViewById(R.id.customerNoView)
        private val subtitleView: AppCompatTextView = itemView.findViewById(R.id.subtitleTextView)
        val actionButton: AppCompatImageButton = itemView.findViewById(R.id.actionButton)

        fun bindValue(paymentHeader: PaymentHeader) {
            titleView.text = paymentHeader.id.toString()
            customerNoView.text = paymentHeader.customerId
            paymentDateView.text = WHFormatter.dateToString(paymentHeader.date, "dd-MM-yyyy HH:mm")
            // The sum starts at zero, so a header with no lines shows 0. Lines of 10.5 and 4.25
            // add up to 14.75.
            var amount = BigDecimal(0)
            paymentHeader.paymentLines.forEach { amount = amount.add(it.amount) }
            // The currency setting is read on every bind, not cached in the holder.
            subtitleView.text = AppUtils.getAppSetting().applicationCurrency + " " + WHFormatter.stringFromNumber(amount, 0, 2)
        }
    }
}
