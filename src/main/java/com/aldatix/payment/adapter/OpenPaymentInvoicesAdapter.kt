/*
 * Lists open posted invoices and records how much of each the user wants to pay. The amounts go
 * into the caller's selectedPayments map, keyed by postedHeaderId. Each row has three controls:
 * All pays the remaining amount, None clears the entry, and the amount button opens an entry
 * dialog. All three go through editAmount, which gives the amount the document's sign, checks it
 * against the remaining amount, updates the map and then calls successCompletion or
 * errorCompletion. The adapter never calls notify after an edit, so rows show a new amount only
 * once they are bound again.
 */
package com.aldatix.payment.adapter

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.baktat.blgstuttgart.R
import com.aldatix.managers.TranslationManager
import com.aldatix.models.PostedHeader
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.WHFormatter

import java.math.BigDecimal
import java.util.HashMap

/**
 * selectedPayments is changed in place, so the caller sees every edit without a return value. Rows
 * read it again on each bind.
 */
class OpenPaymentInvoicesAdapter(val selectedPayments: HashMap<String, BigDecimal>, val successCompletion: () -> Unit, val errorCompletion: (String) -> Unit) : RecyclerView.Adapter<OpenPaymentInvoicesAdapter.ViewHolder>() {

    private val postedHeaderList = arrayListOf<PostedHeader>()

    /**
     * The parameter is copied into a nullable var so the sign flip below can reassign it.
     */
    fun editAmount(amount: BigDecimal, postedHeader: PostedHeader) {
        var amount: BigDecimal? = amount
        // Non-zero amounts too small to matter are ignored
        if (amount?.signum() != 0 && WHFormatter.diff(amount?.toDouble() ?: 0.0, 0.0) < 0.01 && WHFormatter.diff(amount?.toDouble() ?: 0.0, 0.0) > -0.01) {
            return
        }
        // The entered amount takes the sign of the document amount
        if (postedHeader.amount.toDouble() < 0 && amount?.toDouble() ?: 0.0 > 0 || postedHeader.amount.toDouble() > 0 && amount?.toDouble() ?: 0.0 < 0) {
            amount = amount?.multiply(BigDecimal(-1))
        }
        val amountToEdit = amount ?: BigDecimal(0)

        // Limits are compared as absolute values. With a remaining amount of -40, an entry of 50
        // becomes -50, and 50 > 40 reports the translated error and leaves the map unchanged.
        if (amountToEdit.abs() > postedHeader.remainingAmount.abs()) {
            val error = TranslationManager.translate("EnteredAmountCanNotBeMoreThanDocumentAmount")
            errorCompletion(error)
            return
        }
        // compareTo ignores scale, so 0 and 0.00 both remove the entry. The row then shows the All
        // button again on its next bind.
        if (amountToEdit.compareTo(BigDecimal(0)) == 0) {
            selectedPayments.remove(postedHeader.postedHeaderId)
        } else {
            selectedPayments[postedHeader.postedHeaderId] = amountToEdit
        }
        successCompletion()
    }

    override fun getItemCount(): Int {
        return postedHeaderList.count()
    }

    /**
     * A null list counts as empty. The order is kept as given, and selectedPayments is left as it
     * is, so entries for invoices no longer listed remain.
     */
    fun loadData(postedHeaderList: List<PostedHeader>?) {
        this.postedHeaderList.clear()
        this.postedHeaderList.addAll(postedHeaderList ?: listOf())
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val postedHeader = postedHeaderList[position]
        // amount is null when this invoice has no entry.
        val amount = selectedPayments[postedHeader.postedHeaderId]
        // True only when an entry exists and is non-zero, because compareTo returns 1 only for a
        // positive absolute value.
        val shouldUseCancelButton = amount?.abs() != null && amount.abs()?.compareTo(BigDecimal(0)) == 1
        holder.bindRowForData(postedHeader, amount, shouldUseCancelButton)
        holder.allButton.setOnClickListener {
            editAmount(postedHeader.remainingAmount,postedHeader)
        }
        holder.noneButton.setOnClickListener {
            editAmount(BigDecimal(0),postedHeader)
        }
        holder.editPaymentAmountButton.setOnClickListener {
            // amount is the value captured when the row was bound, and it prefills the dialog.
            holder.presentPaymentAmountEditDialog(postedHeader, amount) {
                editAmount(it,postedHeader)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.listitem_payment, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val invoiceIdView: AppCompatTextView = itemView.findViewById(R.id.invoiceIdView)
        val postingDateView: AppCompatTextView = itemView.findViewById(R.id.postingDateView)
        val shipmentAddressView: AppCompatTextView = itemView.findViewById(R.id.shipmentAddressView)
        val totalAmountView: AppCompatTextView = itemView.findViewById(R.id.subtitleTextView)
        val remainingAmountView: AppCompatTextView = itemView.findViewById(R.id.remainingAmountView)
        val editPaymentAmountButton: AppCompatTextView = itemView.findViewById(R.id.editPaymentAmountButton)
        val allButton: AppCompatImageButton = itemView.findViewById(R.id.allButton)
        val noneButton: AppCompatImageButton = itemView.findViewById(R.id.noneButton)

        /**
         * Exactly one of All and None is visible and clickable. None shows when an amount is
         * selected, and All shows otherwise.
         */
        fun bindRowForData(postedHeader: PostedHeader, enteredAmount: BigDecimal?, shouldUseCancelButton: Boolean) {
            invoiceIdView.text = postedHeader.postedHeaderId
            postingDateView.text = WHFormatter.dateToString(postedHeader.date, "dd MM yyy")
            // If the user may not see prices, both amount fields show "-" instead of money values.
            if (AppUtils.getUser().showPrices) {
                remainingAmountView.text = WHFormatter.moneyFormatDecimal(postedHeader.remainingAmount)
                totalAmountView.text = WHFormatter.moneyFormatDecimal(postedHeader.grossAmount)
            } else {
                remainingAmountView.text = "-"
                totalAmountView.text = "-"
            }
            shipmentAddressView.text = if (postedHeader.shipToAddress.isNullOrEmpty()) "-" else postedHeader.shipToAddress
            // An invoice with no entry shows 0 on the amount button.
            editPaymentAmountButton.text = WHFormatter.stringFromNumber(enteredAmount ?: BigDecimal(0), 2, 2)
            allButton.visibility = if (shouldUseCancelButton) View.GONE else View.VISIBLE
            allButton.isClickable = !shouldUseCancelButton
            noneButton.visibility = if (shouldUseCancelButton) View.VISIBLE else View.GONE
            noneButton.isClickable = shouldUseCancelButton

        }

        /**
         * Nothing happens if the item view has no context. The completion callback runs only on
         * OK.
         */
        internal fun presentPaymentAmountEditDialog(postedHeader: PostedHeader,amount: BigDecimal?, completion: (BigDecimal) -> Unit) {
            itemView.context?.let { context ->
                val dialogViewEditText = LayoutInflater.from(context).inflate(R.layout.dialogview_edittext, null, false)
                val editText = dialogViewEditText.findViewById<AppCompatEditText>(R.id.editText)
                // Without a non-zero entry the remaining amount is prefilled, otherwise the entry
                // is. Either is shown unsigned, so a remaining amount of -75.5 shows "75.5".
                editText.setText((if((amount?.compareTo(BigDecimal(0)) == 0) || amount == null) postedHeader.remainingAmount else amount)?.abs()?.toDouble().toString())
                val alertDialog = AlertDialog.Builder(context)
                    .setTitle(TranslationManager.translate("NewAmount"))
                    .setMessage(TranslationManager.translate("EnterNewAmount"))
                    .setView(dialogViewEditText)
                    .setPositiveButton(TranslationManager.translate("OK")) { _, _ ->
                        val newAmount = editText.text.toString().toBigDecimalOrNull()
                        // Empty or unparseable text becomes 0, which editAmount treats as clearing
                        // the selection. A positive entry gets the document's sign inside
                        // editAmount.
                        completion(newAmount ?: BigDecimal(0))
                    }
                    .setNegativeButton(TranslationManager.translate("Cancel"), null)
                    .create()

                // AlertDialog windows block the soft keyboard by default. Clearing these flags and
                // asking for a visible input state lets the EditText take typing.
                alertDialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
                alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                // All text is selected once the dialog is shown, so typing replaces the prefilled
                // amount.
                alertDialog.setOnShowListener {
                    editText.requestFocus()
                    editText.selectAll()
                }
                alertDialog.show()
            }

        }
    }
}
