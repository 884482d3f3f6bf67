/*
 * Shows a fixed list of payment lines in a RecyclerView, one row per line with its document
 * number, a translated document type and an amount prefixed by the app currency.
 * onCreateViewHolder inflates the row layout and wraps it in a ViewHolder that looks up its three
 * text views once. onBindViewHolder then passes the line at each position to that holder's bind
 * method.
 */
package com.aldatix.payment.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.baktat.blgstuttgart.R
import com.aldatix.managers.TranslationManager
import com.aldatix.models.PaymentLine
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.WHFormatter

class PaymentLinesAdapter(val paymentLines: List<PaymentLine>): RecyclerView.Adapter<PaymentLinesAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return paymentLines.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(paymentLines[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // passed only so the row's layout params resolve against it.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_payment_line, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * These are assigned once in init, so each bind only sets text and does no view lookups.
         */
        private var documentNoView: AppCompatTextView
        private var documentTypeView: AppCompatTextView
        private var amountView: AppCompatTextView

        init {
            documentNoView = itemView.findViewById(R.id.documentNoView)
            documentTypeView = itemView.findViewById(R.id.documentTypeView)
            amountView = itemView.findViewById(R.id.amountView)
        }

        @SuppressLint("SetTextI18n")
        fun bind(line: PaymentLine) {
            documentNoView.text = line.documentNo

            // Document type 3 is a return, everything else an invoice
            documentTypeView.text = if (line.documentType == 3) { TranslationManager.translate("Return") } else { TranslationManager.translate("Invoice") }

            // The currency is read from the app settings on every bind and joined to the formatted
            // amount by a single space.
            amountView.text = AppUtils.getAppSetting().applicationCurrency +" "+ WHFormatter.stringFromNumber(line.amount, 0, 2)

        }


    }

}
