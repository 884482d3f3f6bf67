/*
 * Shows posted invoice headers as rows of a `RecyclerView` and passes taps on a row back to a
 * `Delegate`. Assigning `invoices` redraws the whole list. For each row, `onBindViewHolder` first
 * wires the click listeners and then calls `ViewHolder.bind` to fill in the amounts, the date and
 * a payment progress bar. The app setting `mailInvoiceEnabled` is read at each bind and decides
 * whether the row offers the mail button or the PDF download button.
 */
package com.aldatix.invoice

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.baktat.blgstuttgart.R
import com.aldatix.models.PostedHeader
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.WHFormatter

import java.math.BigDecimal
import java.math.RoundingMode

class InvoicesAdapter : RecyclerView.Adapter<InvoicesAdapter.ViewHolder>() {

    /**
     * The setter always calls `notifyDataSetChanged`, so any replacement, including null,
     * refreshes every row; null gives zero items.
     */
    var invoices: List<PostedHeader>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * The delegate is looked up when a click happens, not at bind time, so setting it after rows
     * are bound still works; while it is null, taps do nothing.
     */
    var delegate: Delegate? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val documentNoView: AppCompatTextView = itemView.findViewById(R.id.documentNoView)
        private val remainingAmountView: AppCompatTextView = itemView.findViewById(R.id.remainingAmountView)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        private val totalAmountView: AppCompatTextView = itemView.findViewById(R.id.totalAmountView)
        private val documentDateView: AppCompatTextView = itemView.findViewById(R.id.documentDateView)
        val sendInvoiceMailButton: AppCompatImageView = itemView.findViewById(R.id.sendInvoiceMailButton)
        val downloadPdfButton: AppCompatImageView = itemView.findViewById(R.id.downloadPdfButton)
        val infoLayout: LinearLayout = itemView.findViewById(R.id.infoLayout)

        fun bind(invoice: PostedHeader) {
            documentNoView.text = invoice.postedHeaderId
            remainingAmountView.text = AppUtils.formatPrice(invoice.remainingAmount.toDouble())

            // `compareTo` treats 0 and 0.00 as equal, whatever their scale, and this check keeps
            // the division below from dividing by zero.
            if (invoice.grossAmount.compareTo(BigDecimal(0)) != 0) {
                // Paid share of the gross amount, in percent
                val progress = 100 - (invoice.remainingAmount.multiply(BigDecimal(100))).divide(invoice.grossAmount, RoundingMode.HALF_EVEN).toInt()
                progressBar.setProgress(progress)
            } else {
                // A zero gross amount shows an empty bar.
                progressBar.setProgress(0)
            }

            totalAmountView.text = AppUtils.formatPrice(invoice.grossAmount.toDouble())
            documentDateView.text = WHFormatter.dateToString(invoice.date, "dd MM yyyy")
        }
    }

    override fun getItemCount(): Int = invoices?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // If the list is null, the recycled row keeps whatever it showed before.
        invoices?.get(position)?.let { invoice ->
            val isEmailEnabled: Boolean = AppUtils.getAppSetting().mailInvoiceEnabled

            if (isEmailEnabled) {
                holder.sendInvoiceMailButton.visibility = View.VISIBLE
                holder.downloadPdfButton.visibility = View.GONE

                // Listeners are set again on every bind because holders are recycled, so each
                // click reports the invoice of the row's current position.
                holder.sendInvoiceMailButton.setOnClickListener {
                    delegate?.onSendMailButtonPressed(invoice)
                }
            } else {
                holder.sendInvoiceMailButton.visibility = View.GONE
                holder.downloadPdfButton.visibility = View.VISIBLE

                holder.downloadPdfButton.setOnClickListener {
                    delegate?.onDownloadPdfButtonPressed(invoice)
                }
            }

            holder.infoLayout.setOnClickListener {
                delegate?.onInvoiceSelcted(invoice)
            }

            holder.bind(invoice)
        }
    }

    /**
     * The view is inflated with `attachToRoot` false because the `RecyclerView` attaches rows
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(
                    R.layout.listitem_invoices_v2, parent, false
            ))

    interface Delegate {
        fun onSendMailButtonPressed(invoice: PostedHeader)
        fun onDownloadPdfButtonPressed(invoice: PostedHeader)
        fun onInvoiceSelcted(invoice: PostedHeader)
    }
}
