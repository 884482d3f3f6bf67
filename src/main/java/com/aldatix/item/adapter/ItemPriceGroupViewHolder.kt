/*
 * One view holder serves two row modes in the same layout: bindPriceGroup shows a header with a
 * nested list, and bindPrices shows one single-line price row. Each bind sets which of
 * layoutSingleLine and layoutLineHeader is visible, so a recycled holder can switch modes. The
 * nested list uses a NewItemPriceGroupPricesAdapter whose rows are bound with bindPrices. A tap on
 * one of those rows reports the chosen price through NewItemPriceGroupPricesActivity and then goes
 * back.
 */
package com.aldatix.item.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.baktat.blgstuttgart.R
import com.aldatix.item.activity.NewItemPriceGroupPricesActivity
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Prices
import com.aldatix.models.PricesListWithMeasureCode
import com.aldatix.models.UnitOfMeasure
import com.aldatix.shared.utils.AppUtils

import java.util.ArrayList

/**
 * Only bindPriceGroup uses the activity, and it dereferences it with !!, so that call throws if
 * the activity is null.
 */
class ItemPriceGroupViewHolder(itemView: View, val context: Activity?) : RecyclerView.ViewHolder(itemView) {
    /**
     * Public so that the prices adapter can attach its click listener to this area.
     */
    val singleLineLayout: ConstraintLayout = itemView.findViewById(R.id.layoutSingleLine)
    private val rootView: View = itemView

    @SuppressLint("SetTextI18n")
    fun bindPrices(prices: ArrayList<Prices>, unitOfMeasure: UnitOfMeasure, baseUnitOfMeasureName: String, position: Int) {
        val layoutItem = rootView.findViewById<LinearLayout>(R.id.layout_item)
        val layoutLineHeader = rootView.findViewById<LinearLayout>(R.id.layoutLineHeader)
        singleLineLayout.visibility = View.VISIBLE
        layoutLineHeader.visibility = View.GONE

        val tvAdditionalTitle4 = rootView.findViewById<TextView>(R.id.tvAdditionalTitle4)
        val tvAdditionalTitle3 = rootView.findViewById<TextView>(R.id.tvAdditionalTitle3)
        val tvAdditionalTitle = rootView.findViewById<TextView>(R.id.tvAdditionalTitle)
        val tvAdditionalTitle2 = rootView.findViewById<TextView>(R.id.tvAdditionalTitle2)

        // Sorts the caller's list in place by code on every bind, so the position is always read
        // from code order, not from insertion order. Null codes sort first.
        prices.sortWith(Comparator { o1, o2 -> compareValues(o1?.getCode(), o2?.getCode()) })
        tvAdditionalTitle.text = prices[position].code
        tvAdditionalTitle4.text = "(" + AppUtils.formatPrice(prices[position].price) + ")"

        // Shows the price per base unit: a price of 12.0 with quantityPer 6 gives the formatted
        // 2.0 followed by the base unit name. When quantityPer is null, this field is not written.
        if (unitOfMeasure.quantityPer != null) {
            tvAdditionalTitle3.text = AppUtils.formatPrice(prices[position].price / unitOfMeasure.quantityPer) + " " + baseUnitOfMeasureName
        }
        // A minimum of 2.6 is rounded and shown as "(MOQ: 3)" with the translated label; zero or
        // less clears the field.
        if (prices[position].minimumQuantity > 0) {
            tvAdditionalTitle2.text = "(" + TranslationManager.translate("MOQ") + ": " + Math.round(prices[position].minimumQuantity).toInt() + ")"
        } else {
            tvAdditionalTitle2.text = ""
        }
        // Type 3 overwrites the code title set above with the translated "All", so this check must
        // come after that assignment.
        if (prices[position].type == 3) {
            tvAdditionalTitle.text = TranslationManager.translate("All")
        }
    }

    fun bindPriceGroup(prices: ArrayList<PricesListWithMeasureCode>, baseUnitOfMeasureName: String, position: Int) {
        val layoutLineHeader = rootView.findViewById<LinearLayout>(R.id.layoutLineHeader)
        val singleLineLayout = rootView.findViewById<ConstraintLayout>(R.id.layoutSingleLine)

        singleLineLayout.visibility = View.GONE
        layoutLineHeader.visibility = View.VISIBLE

        val tvTitle = rootView.findViewById<TextView>(R.id.tvTitle)
        val rView = rootView.findViewById<RecyclerView>(R.id.rView)

        tvTitle.text = prices[position].unitOfMeasure.code
        // For a tap at index it, the callback passes four values: the per-base-unit price (price
        // divided by quantityPer, or the raw price when quantityPer is null), the raw price, the
        // minimum quantity as a double, and the unit code. It then calls onBackPressed.
        val adapter = NewItemPriceGroupPricesAdapter(prices[position].prices, context!!, prices[position].unitOfMeasure, baseUnitOfMeasureName, onSelectPriceGroupPrices = {
            NewItemPriceGroupPricesActivity.onBackPressedWithParameter(prices[position].unitOfMeasure.quantityPer?.let { q -> prices[position].prices[it].price / q } ?: prices[position].prices[it].price, prices[position].prices[it].price, prices[position].prices[it].minimumQuantity.toDouble(), prices[position].unitOfMeasure.code)
            context!!.onBackPressed()
        })

        rView.layoutManager = LinearLayoutManager(context)
        rView.adapter = adapter
    }

}
