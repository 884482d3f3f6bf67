/*
 * Binds one pre-order campaign line for an item into a list row, showing the unit label, the price
 * per unit, the line price, the order and delivery date ranges, and the campaign header's number
 * and name. bind first searches the item's units of measure for the line's unit code, then may
 * overwrite that label when the code is the base or sales unit, so the last assignment wins. The
 * header is fetched by headerNo from the Realm passed in, inside a transaction. The add button and
 * the count field are found once per holder and exposed as properties, while the other views are
 * looked up again on every bind.
 */
package com.aldatix.item.viewholder

import android.annotation.SuppressLint
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.baktat.blgstuttgart.R
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Item
import com.aldatix.models.PreOrderCampaignHeader
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.UnitOfMeasure
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.KeyboardUtils
import com.google.android.material.button.MaterialButton
import io.realm.Realm

class PreOrderCampaignLineViewHolderForItem(val view: View) : RecyclerView.ViewHolder(view) {
   val btnAdd: MaterialButton = view.findViewById(R.id.btnAddToBasketForCampaign)
   val edtCountForCampaign: EditText = view.findViewById(R.id.edtCountForCampaign)

   @SuppressLint("SetTextI18n")
   fun bind(preOrderCampaignLine: PreOrderCampaignLine, realm: Realm, item: Item) {
      val tvLineUnitOfMeasureCode: TextView = view.findViewById<AppCompatTextView>(R.id.tvLineUnitOfMeasureCode)
      val tvHeaderNo: AppCompatTextView = view.findViewById(R.id.tvHeaderNo)
      val tvHeaderName: AppCompatTextView = view.findViewById(R.id.tvHeaderName)
      val tvOrderDateStartEnd: TextView = view.findViewById<AppCompatTextView>(R.id.tvOrderDateStartEnd)
      val tvDeliveryDateStartEnd: TextView = view.findViewById<AppCompatTextView>(R.id.tvDeliveryDateStartEnd)
      val tvPrice: TextView = view.findViewById<AppCompatTextView>(R.id.tvPrice)
      val tvUnitPrice: TextView = view.findViewById<AppCompatTextView>(R.id.tvUnitPrice)

      // The button caption is translated on every bind, not once per holder.
      btnAdd.text = TranslationManager.translate("Add")
      // Reset first because RecyclerView reuses holders, so a row whose unit is not in the item's
      // list shows "-" instead of an older row's unit price.
      tvUnitPrice.text = "-"

      // Each unit that does not match sets the label to "-" until a match is found; the check
      // below overwrites the label for the base and sales units.
      for (unitOfMeasure in item.itemUnitOfMeasures) {
         if (preOrderCampaignLine.unitOfMeasureCode == unitOfMeasure.code){
            // The label shows the unit code with its quantityPer, and toInt drops any fractional
            // part of quantityPer.
            tvLineUnitOfMeasureCode.text = "${preOrderCampaignLine.unitOfMeasureCode} (${unitOfMeasure.quantityPer.toInt()})"

            // The unit price is the line price divided by the unit's quantityPer. For example, a
            // price of 12 for a unit with quantityPer 6 gives 2 before formatting.
            tvUnitPrice.text = AppUtils.formatPrice(preOrderCampaignLine.price/unitOfMeasure.quantityPer)
            break
         } else {
            tvLineUnitOfMeasureCode.text = "-"
         }
      }
      // Throws if the item has no base unit object. The sales unit is labelled with the sales
      // unit's quantityPer.
      if (preOrderCampaignLine.unitOfMeasureCode == item.objBaseUnitOfMeasure!!.code)
         // This replaces the loop's label and adds the item's baseUnitOfMeasure. For example, a
         // base unit PCS with quantityPer 1 shows as "PCS (1 PCS)".
         tvLineUnitOfMeasureCode.text = "${preOrderCampaignLine.unitOfMeasureCode} (${item.objBaseUnitOfMeasure!!.quantityPer.toInt()} ${item.baseUnitOfMeasure})"
      else if (preOrderCampaignLine.unitOfMeasureCode == item.salesUnitOfMeasure.code)
         // This is checked only when the line is not in the base unit, and salesUnitOfMeasure is
         // read without a null check.
         tvLineUnitOfMeasureCode.text = "${preOrderCampaignLine.unitOfMeasureCode} (${item.salesUnitOfMeasure.quantityPer.toInt()} ${item.baseUnitOfMeasure})"

      tvOrderDateStartEnd.text = "${PreOrderCampaignLine.getDayAndMonth(preOrderCampaignLine.orderDateStart)} - ${PreOrderCampaignLine.getDayAndMonth(preOrderCampaignLine.orderDateEnd)}"
      tvDeliveryDateStartEnd.text = "${PreOrderCampaignLine.getDayAndMonth(preOrderCampaignLine.deliveryDateStart)} - ${PreOrderCampaignLine.getDayAndMonth(preOrderCampaignLine.deliveryDateEnd)}"
      // The line price is shown as it is, not divided by any quantityPer.
      tvPrice.text = AppUtils.formatPrice(preOrderCampaignLine.price).toString()

      // Look up the campaign header of this line to show its number and name
      realm.executeTransaction {
         // findFirst()!! throws if no header has this number, and the text views are set while the
         // transaction is still open.
         val preOrderCampaignHeader = it.where(PreOrderCampaignHeader::class.java).equalTo("no", preOrderCampaignLine.headerNo).findFirst()!!
         tvHeaderNo.text = preOrderCampaignHeader.no
         tvHeaderName.text = preOrderCampaignHeader.name
      }
      // Focus is dropped so a reused row does not keep the cursor, and then the quantity input
      // type is applied.
      edtCountForCampaign.clearFocus()
      KeyboardUtils.setQuantityInputType(edtCountForCampaign)
   }
}
