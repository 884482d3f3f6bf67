/*
 * Caches the child views of one list row and fills them from either a posted line or a sales line,
 * with optional pre-order campaign data. Both bind overloads read the current user and selected
 * customer from AppUtils: the user's showPrices flag chooses between formatted amounts and dashes,
 * and an EU customer gets no VAT. Numbers pass through WHFormatter.stringFromNumber or
 * AppUtils.formatPrice before display. The sales-line bind first restores the default colours and
 * hides the campaign block, then switches to campaign colours, dates and prices only when the line
 * names a campaign and a matching campaign line is passed in.
 */
package com.aldatix.shared.viewHolder

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.baktat.blgstuttgart.R
import com.aldatix.managers.ImageManager
import com.aldatix.models.PostedLine
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.SalesLine
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.WHFormatter
import com.aldatix.shared.views.TranslatableTextView
import java.math.BigDecimal

/**
 * Viewholder to handle Sales Lines and Posted Lines
 *
 * @property itemNameView name text view
 * @property itemPriceView price text view
 * @property quantityView quantity text view
 * @property grossAmountView amount text view
 * @property vatAmountView vat amount text view
 * @property vatPercentageView vat percentage text view
 * @property vatInfoView EU text view
 * @property unitOfMeasureView unit of measure text view
 * @property multiplierView multiplier text view
 * @property itemImageView image view
 * @property itemIdView id text view
 * @property removeItemButton remove button image view
 * @property notesView notes text view
 *
 * @property layoutCampaignInfo campaign info layout
 * @property tvOrderStartEndDate order start - end text view
 * @property tvShipmentStartEndDate shipment start - end text view
 *
 */
class LineViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    /**
     * Two row kinds, each paired with a fixed integer value: Line is 0 and Deposit is 1.
     */
    enum class ViewType(val value: Int) {
        Line(0),
        Deposit(1)
    }

    /**
     * Each view is looked up once, when the holder is built, so the bind calls never search the
     * hierarchy. Because these properties have non-null types, Kotlin's null check on the
     * platform-typed result makes construction throw if the inflated layout lacks any of these
     * ids.
     */
    val itemNameView: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.itemNameView)
    val itemPriceView: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.itemPriceView)
    val quantityView: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.quantityView)
    val grossAmountView: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.grossAmountView)
    val vatAmountView: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.vatAmountView)
    val vatPercentageView: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.vatPercentageView)
    val vatInfoView: TranslatableTextView = itemView.findViewById<TranslatableTextView>(R.id.vatInfoView)
    val unitOfMeasureView: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.unitOfMeasureView)
    val multiplierView: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.multiplierView)

    // additional info for campaign lines
    val layoutCampaignInfo: LinearLayout =
        itemView.findViewById<LinearLayout>(R.id.layoutCampaignInfo)
    val tvOrderStartEndDate: AppCompatTextView =
        itemView.findViewById<AppCompatTextView>(R.id.tvOrderStartEndDate)
    val tvShipmentStartEndDate: AppCompatTextView =
        itemView.findViewById<AppCompatTextView>(R.id.tvShipmentStartEndDate)

    /**
     * These four are nullable because a layout may omit them; findViewById then yields null and
     * every later use goes through a safe call.
     */
    val itemImageView: AppCompatImageView? =
        itemView.findViewById<AppCompatImageView>(R.id.itemImageView)
    val itemIdView: AppCompatTextView? = itemView.findViewById<AppCompatTextView>(R.id.itemIdView)
    val removeItemButton: AppCompatImageView? =
        itemView.findViewById<AppCompatImageView>(R.id.removeItemButton)
    val notesView: TranslatableTextView? = itemView.findViewById(R.id.notesView)


    /**
     * Bind [PostedLine] line view to a [LineViewHolder] view holder
     *
     * @param line  the line to bind to [LineViewHolder]
     * @param showingNote  whether the note of the line is shown
     */
    fun bind(line: PostedLine, showingNote: Boolean) {
        unitOfMeasureView.text = line.unitOfMeasureCode
        itemNameView.text = line.itemName
        // A missing visual or a null url both become an empty string, so loadImage is always
        // called and always gets a non-null argument.
        itemImageView?.apply {
            var imageUrl = ""
            line.itemVisual?.let {
                imageUrl = it.url ?: ""
            }
            ImageManager.loadImage(this, imageUrl)
        }

        vatPercentageView.text =
            WHFormatter.stringFromNumber(line.vatPercentage, 0, 3) + "%"

        if (AppUtils.getUser().showPrices) {
            if (!AppUtils.getSelectedCustomer().isEuCustomer()) {
                // VAT is taken as percentage of unit price times quantity, e.g. 19% on 10.0 × 2
                // gives 0.19 × 20.0 = 3.8.
                val vatAmount: Double =
                    (line.vatPercentage.toDouble() / 100 * line.unitPrice.toDouble() * line.quantity.toDouble())
                vatAmountView.text = AppUtils.formatPrice(vatAmount)
                grossAmountView.text = AppUtils.formatPrice(line.amount.toDouble())

            } else {
                // For EU customers the VAT views are hidden and only the line amount is shown as
                // gross.
                vatAmountView.visibility = View.GONE
                vatInfoView.visibility = View.INVISIBLE
                vatPercentageView.visibility = View.GONE
                grossAmountView.text = AppUtils.formatPrice(line.amount.toDouble())
            }
            itemPriceView.text = AppUtils.formatPrice(line.unitPriceBase)
        } else {
            // Without price permission every money field shows a dash, while quantity, unit and
            // name are still filled below.
            itemPriceView.text = "-"
            vatAmountView.text = "-"
            grossAmountView.text = "-"
        }

        // Quantity keeps up to three decimals and drops trailing zeros, using the locale from
        // EdafApplication.getLocale(), so 2.500 shows as 2.5 or 2,5 depending on that locale.
        quantityView.text = WHFormatter.stringFromNumber(line.quantity, 0, 3).toString()
        // Posted lines cannot be removed from this row, so the remove button is always hidden
        // here.
        removeItemButton?.visibility = View.GONE

        itemIdView?.text = line.itemId.toString()

        if (showingNote) {
            notesView?.visibility = View.VISIBLE
            notesView?.text = line.note
        } else notesView?.visibility = View.GONE

    }

    /**
     * @param line the model object to bind
     * @param context activity context
     * @param campaignLine the optional preorder campaign line linked to the [line]
     */
    @SuppressLint("ResourceAsColor", "SetTextI18n")
    fun bind(line: SalesLine, context: Activity, campaignLine: PreOrderCampaignLine?) {

        itemImageView?.apply {
            ImageManager.loadImage(this, line.item.visual)
        }

        // The unit label has three forms: the bare unit name when it is the base unit; the name
        // plus its quantityPer in base units when it is the sales unit; otherwise the name plus
        // how many sales units it holds.
        val unitName = if (line.unitOfMeasure.name == line.item.baseUnitOfMeasure)
            "${line.unitOfMeasure.name}"
        else if (line.unitOfMeasure.name == line.item.salesunitOfMeasure)
            "${line.unitOfMeasure.name} (${AppUtils.formatQuantity(line.unitOfMeasure.quantityPer)} ${line.item.baseUnitOfMeasure})"
        else {
            // Throws if the unit's quantityPer is null; e.g. a quantityPer of 12 against a
            // sales-unit quantityPer of 4 gives 3, shown as the multiplier before the sales unit
            // name.
            val multiplier = (line.unitOfMeasure.quantityPer!!
                    / line.item.salesUnitOfMeasure.quantityPer)
            "${line.unitOfMeasure.name} (${AppUtils.formatQuantity(multiplier)} ${line.item.salesUnitOfMeasure.name})"
        }

        unitOfMeasureView.text = unitName

        // Building the BigDecimal from the string form keeps the digits that toString prints, and
        // the percentage is shown with up to three decimals.
        vatPercentageView.text =
            WHFormatter.stringFromNumber(BigDecimal(line.item.vatPercentage.toString()), 0, 3) + "%"
        // Hidden on every bind so that a recycled row does not keep campaign info from an earlier
        // line.
        layoutCampaignInfo.visibility = View.GONE
        if (AppUtils.getUser().showPrices) {
            // Gross here is price times quantity with no VAT added; VAT stays 0.0 for EU
            // customers.
            val grossAmount = line.actualPrice * line.quantity
            var vatAmount = 0.0
            if (!AppUtils.getSelectedCustomer().isEuCustomer())
                vatAmount = line.item.vatPercentage / 100 * grossAmount
            // An actualPrice of exactly -99.0 leaves all three price fields as dashes instead of
            // numbers.
            if (line.actualPrice.toDouble() != -99.0) {
                // Price per base unit: an actualPrice of 12.0 with a quantityPer of 12 displays
                // 1.0; throws if quantityPer is null.
                val itemPrice =
                    line.actualPrice / line.unitOfMeasure.quantityPer!!
                itemPriceView.text = AppUtils.formatPrice(itemPrice)
                grossAmountView.text =
                    AppUtils.formatPrice(grossAmount)
                vatAmountView.text = AppUtils.formatPrice(vatAmount)
            } else {
                itemPriceView.text = "-"
                vatAmountView.text = "-"
                grossAmountView.text = "-"
            }

            // Default colours are set on every bind before any campaign override, so a recycled
            // row that was last green does not stay green.
            itemNameView.setTextColor(Color.BLACK)
            itemPriceView.setTextColor(ContextCompat.getColor(context, R.color.colorBrandMain))
            vatAmountView.setTextColor(ContextCompat.getColor(context, R.color.colorBrandMain))
            grossAmountView.setTextColor(Color.BLACK)
            quantityView.setTextColor(ContextCompat.getColor(context, R.color.colorBrandMain))
            unitOfMeasureView.setTextColor(ContextCompat.getColor(context, R.color.colorBrandMain))
            vatPercentageView.setTextColor(ContextCompat.getColor(context, R.color.colorBrandMain))
            multiplierView.setTextColor(ContextCompat.getColor(context, R.color.colorBrandMain))
            itemIdView?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBrandMain))

            // Show campaign info if available
            if ((!line.preOrderCampaignNo.isNullOrEmpty() &&
                        line.preOrderCampaignLineNo > 0)
            ) {
                // When the line names a campaign but campaignLine is null, the colours stay the
                // normal ones and layoutCampaignInfo stays hidden.
                if (campaignLine != null) {
                    itemNameView.setTextColor(ContextCompat.getColor(context, R.color.success))
                    itemPriceView.setTextColor(ContextCompat.getColor(context, R.color.success))
                    vatAmountView.setTextColor(ContextCompat.getColor(context, R.color.success))
                    grossAmountView.setTextColor(ContextCompat.getColor(context, R.color.success))
                    quantityView.setTextColor(ContextCompat.getColor(context, R.color.success))
                    unitOfMeasureView.setTextColor(ContextCompat.getColor(context, R.color.success))
                    vatPercentageView.setTextColor(ContextCompat.getColor(context, R.color.success))
                    multiplierView.setTextColor(ContextCompat.getColor(context, R.color.success))
                    itemIdView?.setBackgroundColor(ContextCompat.getColor(context, R.color.success))

                    // Both date ranges throw if any of the four campaign dates is null.
                    layoutCampaignInfo.visibility = View.VISIBLE
                    tvOrderStartEndDate.let {
                        it.text =
                            "${PreOrderCampaignLine.getDayAndMonth(campaignLine.orderDateStart!!)}-${
                                PreOrderCampaignLine.getDayAndMonth(campaignLine.orderDateEnd!!)
                            }"
                    }

                    tvShipmentStartEndDate.let {
                        it.text =
                            "${PreOrderCampaignLine.getDayAndMonth(campaignLine.deliveryDateStart!!)}-${
                                PreOrderCampaignLine.getDayAndMonth(campaignLine.deliveryDateEnd!!)
                            }"
                    }

                    itemPriceView.text =
                        AppUtils.formatPrice(campaignLine.price)
                    // With a campaign, quantity times campaign price replaces the line's own
                    // price, and the shown gross includes VAT; e.g. quantity 3 at 2.0 with 19% VAT
                    // gives 6.0, VAT 1.14 and gross 7.14.
                    val i = line.quantity * campaignLine.price
                    var v = 0.0
                    if (!AppUtils.getSelectedCustomer().isEuCustomer())
                        v = line.item.vatPercentage / 100.0 * i
                    itemPriceView.text = AppUtils.formatPrice(campaignLine.price)
                    vatAmountView.text = AppUtils.formatPrice(v)
                    grossAmountView.text = AppUtils.formatPrice(i+v)

                }
            } else {
                layoutCampaignInfo.visibility = View.GONE
            }
        } else {
            // Without price permission all money fields show dashes, and the colour and campaign
            // handling above is skipped entirely.
            itemPriceView.text = "-"
            vatAmountView.text = "-"
            grossAmountView.text = "-"
        }
        // Id, quantity and name are set after the price block, so they are filled whether or not
        // prices are shown.
        itemIdView?.text = line.item.id.toString()
        // The quantity goes through its string form into a BigDecimal, then is shown with up to
        // three decimals in the app locale.
        quantityView.text = WHFormatter.stringFromNumber(BigDecimal(line.quantity.toString()), 0, 3).toString()
        itemNameView.text = line.item.name
        // A non-empty note is shown in the plain black default typeface; otherwise the view
        // switches to italic and colorDark and calls translate() on its current text.
        notesView?.let {
            if (line.note?.isNotEmpty() == true) {
                it.text = line.note
                it.setTextColor(Color.BLACK)
                it.setTypeface(Typeface.DEFAULT)

            } else {
                it.setTypeface(Typeface.DEFAULT, Typeface.ITALIC)
                it.setTextColor(it.context.resources.getColor(R.color.colorDark))
                it.translate()
            }

        }

    }

}
