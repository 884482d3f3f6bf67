/*
 * Shows an item's sales lines from live Realm results in a RecyclerView and passes a tapped line
 * to the optional click callback. onCreateViewHolder inflates a row, and onBindViewHolder hands
 * the line, the Realm and the activity to the holder's bind. bind picks one of two renderings.
 * Campaign lines are tinted and priced from their campaign line in Realm. Other lines use the
 * layout colours and the line's own prices, with "-" wherever no price applies.
 */
package com.aldatix.item.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.baktat.blgstuttgart.R
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.SalesLine
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.applyTint

import io.realm.Realm
import io.realm.RealmResults

class SalesLineForItemAdapter(
    private val salesLines: RealmResults<SalesLine>,
    val realm: Realm,
    val context: Activity,
    val onLineClickListener : ((salesLine: SalesLine) -> Unit)?,
    ) : RecyclerView.Adapter<SalesLineForItemAdapter.SalesLineViewHolder>(){

    override fun getItemCount(): Int {
        return salesLines.size
    }

    /**
     * A null entry from the results is skipped, leaving whatever the recycled holder last showed.
     * The click listener is reattached so it captures the current line.
     */
    override fun onBindViewHolder(holder: SalesLineViewHolder, position: Int) {
        val salesLine = salesLines[position]
        salesLine?.let {
            holder.bind(it,realm,context)
            holder.layoutLine.setOnClickListener{ _ ->
                    onLineClickListener?.invoke(it)
                }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SalesLineViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_units_added, parent, false)
        return SalesLineViewHolder(view)
    }

    /**
     * Only the clickable row container is cached; the text and image views are looked up on each
     * bind.
     */
    class SalesLineViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val view = itemView
        val layoutLine : LinearLayout = itemView.findViewById(R.id.layoutLine)


        @SuppressLint("ResourceAsColor", "SetTextI18n")
        fun bind(salesLine: SalesLine,realm: Realm , context: Activity) {
            val tvQuantityWidthUnitOFMeasureCode : TextView  = view.findViewById<AppCompatTextView>(R.id.tvQuantityWidthUnitOFMeasureCode)
            val tvUnitPrice : TextView  = view.findViewById<AppCompatTextView>(R.id.tvUnitPrice)
            val tvNote : TextView  = view.findViewById<AppCompatTextView>(R.id.tvNote)
            val tvPrice : TextView = view.findViewById<AppCompatTextView>(R.id.tvPrice)
            val image : AppCompatImageView  = view.findViewById(R.id.icon)

            if(salesLine.note.isNullOrEmpty()){
                tvNote.visibility = View.GONE

            }
            else{
                tvNote.text = salesLine.note
                tvNote.visibility = View.VISIBLE
            }

            // The campaign branch needs a non-empty campaign number and a line number of zero or
            // more. For example, a line number of -1 falls through to normal pricing.
            if(!salesLine.preOrderCampaignNo.isNullOrEmpty() && salesLine.preOrderCampaignLineNo >=0){
                tvQuantityWidthUnitOFMeasureCode.setTextColor(ContextCompat.getColor(context,R.color.success))
                tvUnitPrice.setTextColor(ContextCompat.getColor(context,R.color.success))
                tvPrice.setTextColor(ContextCompat.getColor(context,R.color.success))
                image.applyTint(ContextCompat.getColor(context,R.color.success))

                var preOrCamLine : PreOrderCampaignLine? = null
                // Looks up the campaign line by both lineNo and headerNo, since lineNo alone is
                // matched within a header; if none is found, the prices are shown as "-".
                realm.executeTransaction {
                    preOrCamLine = realm.where(PreOrderCampaignLine::class.java).equalTo("lineNo", salesLine.preOrderCampaignLineNo).and().equalTo("headerNo", salesLine.preOrderCampaignNo).findFirst()
                }
                // This text uses the sales line's own unit and is replaced if the campaign line is
                // found. With quantity 3, unit BOX of 12 and base unit PCS, it reads roughly "3
                // BOX (12 PCS)".
                tvQuantityWidthUnitOFMeasureCode.text =
                    "${AppUtils.formatQuantity(salesLine.quantity)}" +
                            " ${salesLine.unitOfMeasure.code}" +
                            " (${AppUtils.formatQuantity(salesLine.unitOfMeasure.quantityPer)}" +
                            " ${salesLine.item.objBaseUnitOfMeasure.code})"
                tvUnitPrice.text = "-"
                tvPrice.text = "-"
                preOrCamLine?.let {
                    tvQuantityWidthUnitOFMeasureCode.text =
                        "${AppUtils.formatQuantity(salesLine.quantity)}" +
                                " ${it.unitOfMeasureCode}" +
                                " (${AppUtils.formatQuantity(salesLine.unitOfMeasure.quantityPer)}" +
                                " ${salesLine.item.objBaseUnitOfMeasure.code})"
                    // The total is the campaign price times the quantity, so 4.80 × 3 gives 14.40.
                    val priceLine = it.price * salesLine.quantity
                    tvPrice.text = AppUtils.formatPrice(priceLine)

                    // The unit price is shown per base unit: the campaign price divided by the
                    // quantityPer of the item unit whose code matches. 4.80 / 12 gives 0.40 (PCS).
                    // With no match it stays "-", and if several units match, the last one wins.
                    for (u in salesLine.item.itemUnitOfMeasures){
                        if(it.unitOfMeasureCode.equals(u.code)){
                            tvUnitPrice.text = "${AppUtils.formatPrice(it.price/u.quantityPer)} (${salesLine.item.objBaseUnitOfMeasure.code})"
                        }
                    }

                }
            }
            else{
                // A recycled holder may have shown a campaign line, so the layout's colours come back.
                tvQuantityWidthUnitOFMeasureCode.setTextColor(ContextCompat.getColor(context,android.R.color.black))
                tvUnitPrice.setTextColor(ContextCompat.getColor(context,R.color.colorDark))
                tvPrice.setTextColor(ContextCompat.getColor(context,R.color.colorBrandMain))
                image.clearColorFilter()
                tvQuantityWidthUnitOFMeasureCode.text =
                    "${AppUtils.formatQuantity(salesLine.quantity)}" +
                            " ${salesLine.unitOfMeasure.code}" +
                            " (${AppUtils.formatQuantity(salesLine.unitOfMeasure.quantityPer)}" +
                            " ${salesLine.item.objBaseUnitOfMeasure.code})"

                // An actualPrice of exactly -99.0 shows both prices as "-".
                if(salesLine.actualPrice != -99.0){
                    // The base unit's price is shown first. The total uses actualPrice, so 2.50 ×
                    // 4 gives 10.00.
                    tvUnitPrice.text =
                        "${AppUtils.formatPrice(salesLine.item.objBaseUnitOfMeasure.price)}" +
                                " (${salesLine.item.objBaseUnitOfMeasure.code})"
                    val priceLine = salesLine.actualPrice*(salesLine.quantity)

                    tvPrice.text = AppUtils.formatPrice(priceLine)
                    // Unless unitPrice is -1.0, the unit price is replaced by unitPrice divided by
                    // the quantityPer of the item unit whose code matches the line's unit. For
                    // example, 6.00 / 12 gives 0.50 per base unit.
                    if(salesLine.unitPrice.toDouble() != -1.0){
                        for (u in salesLine.item.itemUnitOfMeasures){
                            if(salesLine.unitOfMeasure!!.code!!.contentEquals(u.code)){
                                tvUnitPrice.text = "${AppUtils.formatPrice(salesLine.unitPrice/u.quantityPer)} (${salesLine.item.objBaseUnitOfMeasure.code})"
                            }
                        }
                    }

                }else{
                    tvUnitPrice.text = "-"
                    tvPrice.text = "-"
                }
            }

        }

    }
}
