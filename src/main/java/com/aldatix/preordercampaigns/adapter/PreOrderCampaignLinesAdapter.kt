/*
 * Shows pre-order campaign lines in a RecyclerView. Each row looks up its undeleted Item in Realm
 * by the line's item id, then shows the item's details, the campaign's order and delivery date
 * ranges, and a price for the line. Rows change the basket through BasketManager, keyed by the
 * item plus the line's header and line numbers: plus and minus step by one unit, and the add
 * button opens a dialog for typing a quantity. When BasketManager answers that an under-cost
 * reason is required, a second dialog collects the reason and repeats the setItem call with it.
 * After each successful change, the row rereads its basket quantity to refresh the count and the
 * minus button.
 */
package com.aldatix.preordercampaigns.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.baktat.blgstuttgart.R
import com.aldatix.main.activity.MainActivity
import com.aldatix.managers.BasketManager
import com.aldatix.managers.BasketManagerCallback
import com.aldatix.managers.DialogManager
import com.aldatix.managers.ImageManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Item
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.UnitOfMeasure
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.KeyboardUtils
import io.realm.Realm

/**
 * Rows are read from lines by adapter position. The Realm instance is queried on every bind, so it
 * must be open and usable on the thread that binds views, as Realm instances are confined to their
 * thread.
 */
class PreOrderCampaignLinesAdapter(
    private val lines: ArrayList<PreOrderCampaignLine>,
    private val realm: Realm,
    val context: Context,
    val onItemClickListener: (PreOrderCampaignLine) -> Unit
) : RecyclerView.Adapter<PreOrderCampaignLinesAdapter.ViewHolder>() {

    private var typeMultipleItemsFromBarcode: Boolean = false
    /**
     * Public and adapter-wide rather than per row, so one row's failed increase changes whether
     * another row's next success animates.
     */
    var animationEnabled: Boolean = true

    override fun getItemCount(): Int {
        return lines.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Binding runs the Realm query afresh for this position each time, so an item edited or
        // deleted in Realm shows up on the next rebind.
        val line = lines[position] ?: return

        val item = realm.where(Item::class.java)
            .equalTo("id", line.itemId).and()
            .equalTo("isDeleted", false)
            .findFirst()

        // If no undeleted item matches the line's itemId, bind is skipped and the row's views are
        // left as they were, but the click listener below is still attached.
        item?.let {
            holder.bind(it, line)
        }

        // The listener hands back the campaign line, not the Item, so callers get the header and
        // line numbers.
        holder.panelItemClickArea.setOnClickListener {
            onItemClickListener(line)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.listitem_item, parent, false)

        return ViewHolder(view)
    }


    /**
     * Returning the position gives every row its own view type, so RecyclerView only recycles a
     * holder for the same position it was built for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }


    /**
     * Inner so the dialogs and button callbacks can use the adapter's context and its shared
     * animationEnabled flag.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgLogo: AppCompatImageView = itemView.findViewById(R.id.imgVisual)
        private val txtName: TextView = itemView.findViewById(R.id.tvName)
        private val txtItemId: TextView = itemView.findViewById(R.id.tvItemId)
        private val txtMeasurementDescription: TextView =
            itemView.findViewById(R.id.txtMeasurementDescription)
        private val txtPrice: TextView = itemView.findViewById(R.id.txtPrice)
        val txtItemsCountInBasket: TextView = itemView.findViewById(R.id.txtItemsCountInBasket)
        private val txtInventoryQuantity: TextView =
            itemView.findViewById(R.id.txtInventoryQuantity)
        private val txtNew: TextView = itemView.findViewById(R.id.tvNewItemTag)
        private val btnPlus: Button = itemView.findViewById(R.id.btnPlusToBasket)
        val btnMinus: Button = itemView.findViewById(R.id.removeItemButton)
        private val btnAdd: View = itemView.findViewById(R.id.btnAddToBasket)

        var panelItemClickArea: View = itemView.findViewById(R.id.panelItemClickArea)

        private val imgWasSold: View = itemView.findViewById(R.id.imgWasSold)
        private val itemFavoriteView: AppCompatImageView = itemView.findViewById(R.id.imgIsLiked)
        private val layoutCampaignInfo: LinearLayout = itemView.findViewById(R.id.layoutCampaignInfo)
        private val tvShipmentStartEndDate: AppCompatTextView = itemView.findViewById(R.id.tvShipmentStartEndDate)
        private val tvOrderStartEndDate: AppCompatTextView = itemView.findViewById(R.id.tvOrderStartEndDate)

        /**
         * Opens a dialog for typing an absolute count for this item on this campaign line.
         * line.headerNo must be non-null here and in every basket call below, because each use
         * applies !!.
         */
        private fun changeCountDialogShow(item: Item, line: PreOrderCampaignLine) {

            val dialog = DialogManager(this@PreOrderCampaignLinesAdapter.context)

            val unit = item.objSalesunitOfMeasure
            // Read before the dialog opens, so the pre-filled value is the basket quantity for
            // this exact item, sales unit, header and line.
            val itemQuantity = BasketManager.getBasketQuantityOfItem(item, unit, line.headerNo!!, line.lineNo)


            val view: View =
                (LayoutInflater.from(this@PreOrderCampaignLinesAdapter.context))
                    .inflate(R.layout.dialogbox_change_item_basket_count, null)

            val dialogBox = view.findViewById<EditText>(R.id.edtCount)
            dialog.showDialogWithKeyboard(view)

            dialogBox.selectAll()
            dialogBox.requestFocus()

            val btnDone = view.findViewById<Button>(R.id.btnChangeDone)
            val btnCancel = view.findViewById<Button>(R.id.btnChangeCancel)

            TranslationManager.applyTranslation(btnDone)
            TranslationManager.applyTranslation(btnCancel)

            KeyboardUtils.showSoftInput(this@PreOrderCampaignLinesAdapter.context, dialogBox)
            KeyboardUtils.setQuantityInputType(dialogBox)

            btnCancel.setOnClickListener {
                dialog.dismissDialog()
            }

            // Pre-fills the current basket quantity, or "1" when this line has none yet, so the
            // user confirms or edits a sensible starting value.
            if (itemQuantity != 0.0) {
                dialogBox.setText(AppUtils.formatQuantity(itemQuantity))
            } else {
                dialogBox.setText("1")
            }

            // Pressing the keyboard's Done action runs the same path as the Done button. Returning
            // false leaves the default editor action handling in place.
            dialogBox.setOnEditorActionListener { _, p1, _ ->
                if (p1 == EditorInfo.IME_ACTION_DONE) {
                    btnDone.performClick()
                }
                false
            }

            btnDone.setOnClickListener {


                // Empty input returns without doing anything, so the dialog stays open.
                val  quantityTxt = dialogBox.text.toString().trim()

                if (quantityTxt == "") {

                    return@setOnClickListener
                }

                val quantity: Double?

                try {
                    // A comma is taken as the decimal mark, so "2,5" becomes 2.5. Text that still
                    // fails to parse, such as "abc", returns and leaves the dialog open.
                    quantity = quantityTxt.replace(",", ".").toDouble()
                } catch (e: Exception) {

                    return@setOnClickListener
                }


                // The fourth argument is null here. The under-cost retry passes the unit price and
                // a reason in its place.
                BasketManager.setItem(
                    item,
                    quantity,
                    item.salesUnitOfMeasure,
                    null,
                    line.headerNo!!,
                    line.lineNo,
                    object : BasketManagerCallback {
                        override fun onSuccess(result: String?) {

                            // "it" is the Done button that was clicked, so its context is used to
                            // hide the keyboard before the dialog closes.
                            KeyboardUtils.hideKeyboardFor(it.context, dialogBox)
                            dialog.dismissDialog()

                            updateItemViewStatus(btnMinus, txtItemsCountInBasket, item, line.headerNo!!, line.lineNo)
                        }

                        override fun onError(basketRetrievalError: BasketManager.Error) {

                            // For any other error, a toast is shown and the count dialog stays
                            // open so the value can be corrected.
                            if (basketRetrievalError.code != BasketManager.Error.ErrorCode.UNDERCOSTREASONREQUIRED) {
                                DialogManager.showToast(basketRetrievalError.message)
                                return
                            }

                            // For an under-cost error, this dialog closes and the reason dialog
                            // reuses the parsed quantity and the sales unit's price.
                            dialog.dismissDialog()

                            showUnderCostReasonDialog(
                                item, item.salesUnitOfMeasure,
                                quantity, item.salesUnitOfMeasure.price,
                                false, line.headerNo!!, line.lineNo
                            )
                        }
                    })
            }
        }


        /**
         * Asks for a reason for selling under cost, then repeats setItem with the quantity, unit,
         * price and reason. finishActivity is received but not read in this method.
         */
        private fun showUnderCostReasonDialog(
            item: Item,
            selectedUnitOfMeasure: UnitOfMeasure,
            quantity: Double,
            customPriceForSelectedUnit: Double,
            finishActivity: Boolean,
            preOrderCampaignNo: String,
            preOrderCampaignLineNo: Int
        ) {
            val dialog = DialogManager(this@PreOrderCampaignLinesAdapter.context)

            val dialogView = LayoutInflater.from(this@PreOrderCampaignLinesAdapter.context)
                .inflate(R.layout.dialogbox_undercost_reason, null)

            val edtUndercostReason = dialogView.findViewById<EditText>(R.id.edtUndercostReason)
            val btnOk = dialogView.findViewById<Button>(R.id.btnOk)
            val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)

            TranslationManager.applyTranslation(dialogView.findViewById<View>(R.id.btnOk) as Button)
            TranslationManager.applyTranslation(dialogView.findViewById<View>(R.id.btnCancel) as Button)

            val panelUnderCostReasons = dialogView.findViewById<LinearLayout>(R.id.panelUnderCostReasons)
            // The panel is cleared before the preset reasons are added, so only the rows built
            // below appear.
            panelUnderCostReasons.removeAllViews()

            val allChecks = java.util.ArrayList<CheckBox>()

            // Builds up to ten preset reasons from the translation keys UnderCostReason1 through
            // UnderCostReason10. Any key whose translation trims to empty is skipped and gets no
            // row.
            for (i in 0..9) {

                val view = LayoutInflater.from(this@PreOrderCampaignLinesAdapter.context)
                    .inflate(R.layout.listitem_undercost_reason, null)

                val txt = view.findViewById<TextView>(R.id.txt)
                val chk = view.findViewById<CheckBox>(R.id.chk)
                // The checkbox is added to allChecks before the empty check, so the list also
                // holds boxes from skipped rows. Unchecking those has no visible effect.
                allChecks.add(chk)


                val underCostReason = TranslationManager.translate("UnderCostReason" + (i + 1)).trim()

                if (underCostReason == "") {
                    continue
                }

                txt.text = underCostReason

                panelUnderCostReasons.addView(view)

                txt.setOnClickListener {

                    // Clears every box first, so at most one preset reason is checked at a time.
                    for (chk in allChecks) {
                        chk.isChecked = false
                    }

                    // This chk is the row's own checkbox captured for this row, not the loop
                    // variable above, which is only in scope inside the for.
                    chk.isChecked = true

                    // Copies the preset text into the editable field and puts the cursor at its
                    // end, so the user can still change the wording before confirming.
                    edtUndercostReason.setText(underCostReason)
                    edtUndercostReason.setSelection(edtUndercostReason.text.length)
                }
            }

            btnCancel.setOnClickListener {
                dialog.dismissDialog()
            }

            btnOk.setOnClickListener {

                val underCostReason = edtUndercostReason.text.toString().trim()

                // A blank reason marks the field with "*" and keeps the dialog open. No basket
                // call is made.
                if (underCostReason == "") {

                    edtUndercostReason.error = "*"

                    return@setOnClickListener
                }

                // The same quantity and campaign keys as the failed call are sent again, now with
                // the unit price and the entered reason.
                BasketManager.setItem(
                    item,
                    quantity,
                    selectedUnitOfMeasure,
                    customPriceForSelectedUnit,
                    underCostReason, null, preOrderCampaignNo, preOrderCampaignLineNo, completion = object : BasketManagerCallback {

                        override fun onSuccess(result: String?) {

                            dialog.dismissDialog()

                            updateItemViewStatus(btnMinus, txtItemsCountInBasket, item, preOrderCampaignNo, preOrderCampaignLineNo)
                        }

                        // On failure this dialog closes anyway and the error message is shown as a
                        // toast.
                        override fun onError(basketRetrievalError: BasketManager.Error) {
                            dialog.dismissDialog()
                            DialogManager.showToast(basketRetrievalError.message)
                        }
                    })
            }

            // The dialog is shown only after all views and listeners are set up.
            dialog.showView(dialogView)
        }

        // region HELPER METHODS
        fun updateItemViewStatus(
            btnMinus: Button,
            txtItemsCountInBasket: TextView,
            item: Item,
            preOrderCampaignNo: String,
            preOrderCampaignLineNo: Int
        ) {

            // Refreshes one row's count and minus button from the basket quantity for this item's
            // sales unit and campaign line. For example, a quantity of 3.0 with split sales lines
            // off shows a visible minus and the text formatQuantity(3.0). A quantity of 0.0 hides
            // the minus with INVISIBLE, which keeps its space in the layout.
            val unit = item.objSalesunitOfMeasure
            val itemQuantity = BasketManager.getBasketQuantityOfItem(
                item,
                unit,
                preOrderCampaignNo,
                preOrderCampaignLineNo
            )

            if (itemQuantity != 0.0 && !AppUtils.getAppSetting().splitSalesLinesEnabled)
                btnMinus.visibility = View.VISIBLE
            else {
                btnMinus.visibility = View.INVISIBLE
            }

            // With split sales lines enabled, the count always reads "0" and the minus stays
            // hidden, whatever the basket holds.
            if (!AppUtils.getAppSetting().splitSalesLinesEnabled) {
                txtItemsCountInBasket.text = AppUtils.formatQuantity(itemQuantity)
            } else {

                txtItemsCountInBasket.text = "0"
            }
        }
        //endregion

        fun bind(item: Item, line: PreOrderCampaignLine) {

            // Fills the row from the Item first. Several of these values are then overridden
            // further down by the campaign line, such as the price.
            txtName.text = item.name
            txtItemId.text = item.id
            txtMeasurementDescription.text = item.mesaurementDescription
            txtInventoryQuantity.text = item.inventoryTxt
            txtInventoryQuantity.setBackgroundResource(item.inventoryStatusColor)

            txtPrice.text = item.priceForUnits

            panelItemClickArea.tag = item.id

            ImageManager.loadImage(imgLogo, item.visual)

            // Resets the tag before deciding on it. If the item is both new and a campaign item,
            // "Offer" wins because it is set last. isNew must be non-null, or the !! throws.
            txtNew.visibility = View.GONE

            if (item.isNew!!) {
                txtNew.visibility = View.VISIBLE
                txtNew.text = TranslationManager.translate("NewItem")
            }

            if (item.isCampaign) {
                txtNew.visibility = View.VISIBLE
                txtNew.text = TranslationManager.translate("Offer")
            }

            // Reset first so the sold marker shows only when soldToCustomer is true. That value
            // must also be non-null.
            imgWasSold.visibility = View.INVISIBLE

            if (item.soldToCustomer!!) {
                imgWasSold.visibility = View.VISIBLE
            }

            // The Item is kept in the add button's tag.
            btnAdd.tag = item

            // region SET BASKET QUANTITY OF ITEMS
            updateItemViewStatus(btnMinus, txtItemsCountInBasket, item, line.headerNo!!, line.lineNo)

            // Adds one sales unit to this campaign line. The count shown is refreshed only in the
            // success callback, not optimistically.
            btnPlus.setOnClickListener {

                BasketManager.increaseItem(
                    item,
                    1.0,
                    item.salesUnitOfMeasure,
                    null,
                    line.headerNo!!,
                    line.lineNo, object : BasketManagerCallback {
                        override fun onSuccess(result: String?) {

                            // animationEnabled is shared by all rows. After a failed increase it
                            // is false, so the next successful increase skips the fly animation.
                            // The count is refreshed either way. That success then sets it back
                            // to true.
                            if (animationEnabled) {
                                MainActivity.flyImageToBasket(this@PreOrderCampaignLinesAdapter.context, imgLogo, "")
                            }

                            updateItemViewStatus(btnMinus, txtItemsCountInBasket, item, line.headerNo!!, line.lineNo)

                            animationEnabled = true
                        }

                        // Both error branches clear animationEnabled, so the next successful
                        // increase in any row skips the fly animation once.
                        override fun onError(basketRetrievalError: BasketManager.Error) {
                            if (basketRetrievalError.code != BasketManager.Error.ErrorCode.UNDERCOSTREASONREQUIRED) {
                                DialogManager.showToast(basketRetrievalError.message)
                            } else {

                                // For an under-cost failure, the reason dialog is given the
                                // quantity already in the basket for this line, plus the one
                                // unit that was just rejected.
                                val itemQuantity = BasketManager.getBasketQuantityOfItem(
                                    item,
                                    item.objSalesunitOfMeasure,
                                    line.headerNo!!,
                                    line.lineNo
                                )

                                showUnderCostReasonDialog(
                                    item, item.salesUnitOfMeasure,
                                    itemQuantity + 1.0, item.salesUnitOfMeasure.price,
                                    false, line.headerNo!!, line.lineNo
                                )
                            }
                            animationEnabled = false
                        }
                    })
            }

            // Removes one unit of objSalesunitOfMeasure for this campaign line. On failure the
            // count is left as is and only a toast is shown.
            btnMinus.setOnClickListener {

                BasketManager.decreaseItem(
                    item,
                    1.0,
                    item.objSalesunitOfMeasure, line.headerNo!!, line.lineNo,
                    object : BasketManagerCallback {
                        override fun onSuccess(result: String?) {
                            updateItemViewStatus(btnMinus, txtItemsCountInBasket, item, line.headerNo!!, line.lineNo)
                        }

                        override fun onError(basketRetrievalError: BasketManager.Error) {
                            DialogManager.showToast(basketRetrievalError.message)
                        }
                    })
            }


            // endregion

            if (item.isLiked) {
                itemFavoriteView.visibility = View.VISIBLE
            } else {
                itemFavoriteView.visibility = View.INVISIBLE
            }
            // When the barcode flag is set, purchase controls and badges are removed from the
            // layout with GONE, overriding the visibility set earlier in bind.
            if (typeMultipleItemsFromBarcode) {
                itemFavoriteView.visibility = View.GONE
                imgWasSold.visibility = View.GONE
                btnAdd.visibility = View.GONE
                txtPrice.visibility = View.GONE
                btnPlus.visibility = View.GONE
                btnMinus.visibility = View.GONE
                txtInventoryQuantity.visibility = View.GONE
                txtNew.visibility = View.GONE
            }
            layoutCampaignInfo.visibility = View.VISIBLE

            val startDate = line.orderDateStart
            val endDate = line.orderDateEnd
            // Shows the order window as "start-end", with each end formatted by
            // PreOrderCampaignLine.getDayAndMonth. The delivery window below is built the same
            // way.
            tvOrderStartEndDate.text = "${PreOrderCampaignLine.getDayAndMonth(startDate)}-${PreOrderCampaignLine.getDayAndMonth(endDate)}"

            val shipmentStartDate = line.deliveryDateStart
            val shipmentEndDate = line.deliveryDateEnd
            tvShipmentStartEndDate.text = "${PreOrderCampaignLine.getDayAndMonth(shipmentStartDate)}-${PreOrderCampaignLine.getDayAndMonth(shipmentEndDate)}"

            // The campaign line's price replaces the item's priceForUnits set earlier.
            txtPrice.text = AppUtils.formatPrice(line.price)

            // If the line's unit code matches one of the item's units, the price is divided by
            // that unit's quantityPer, so a line price of 12.0 for a unit with quantityPer 6.0
            // shows 2.0. If several units match, the last one wins. quantityPer must be non-null
            // for a matching unit.
            for (i in 0 until item.itemUnitOfMeasures.size) {
                if (line.unitOfMeasureCode == item.itemUnitOfMeasures[i].code) {
                    txtPrice.text = AppUtils.formatPrice(line.price / item.itemUnitOfMeasures[i].quantityPer!!)
                }
            }

            // The add button opens the typed-quantity dialog instead of adding a fixed amount.
            btnAdd.setOnClickListener {
                changeCountDialogShow(item, line)
            }
        }

    }
}
