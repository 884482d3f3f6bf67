/*
 * Shows one basket sales line, loaded from Realm by the "SalesLineId" extra, as a dialog. The user
 * can change the quantity and, when allowed, set a custom price as a base-unit price, a
 * selected-unit price or a percentage; the result is written back through BasketManager. onCreate
 * loads the line and any matching pre-order campaign line, wires the buttons and listeners, and
 * then calls prepareUIElements to fill the fields. Four flags record which field was last touched,
 * and the text watchers read them so that only that field drives updates of the other two. A
 * campaign line fixes the price, and the custom-price listeners are then never attached.
 */
package com.aldatix.basket.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.EditText
import com.baktat.blgstuttgart.R
import com.aldatix.EdafApplication
import com.aldatix.base.BaseActivity
import com.aldatix.customprice.NewSalesLineDetailBinding
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.SalesLine
import com.aldatix.models.UnitOfMeasure
import com.aldatix.shared.utils.KeyboardUtils
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.WHFormatter
import java.text.NumberFormat
import java.text.ParsePosition

/**
 * The dialog closes itself on every path that saves, deletes or taps outside.
 */
class NewSalesLineDetailActivity : BaseActivity() {

    private lateinit var binding: NewSalesLineDetailBinding
    private lateinit var salesLine: SalesLine

    /**
     * Matched on both lineNo and headerNo of the sales line; while it is non-null the campaign
     * price is shown and the price fields stay read-only.
     */
    private var preOrderCampaignLine: PreOrderCampaignLine? = null

    /**
     * At most one of these is true after a touch; setCustomPriceForUnitsForSalesLine only acts
     * when the flag matches the calling field, so its own setText calls on the other fields fire
     * their watchers without updating anything.
     */
    private var isLineBasePriceChanging = false
    private var isLineSelectedUnitPriceChanging = false
    private var isLinePercentageChanging = false
    private var isLineBasketCountChanging = false
    private lateinit var numberFormat: NumberFormat


    @SuppressLint("SetTextI18n")
    private fun prepareUIElements() {
        binding.dialogBox.btnUpdate.text = TranslationManager.translate("Update")
        binding.dialogBox.btnDelete.text = TranslationManager.translate("Delete")
        binding.dialogBox.edtLineNote.hint = TranslationManager.translate("OrderNote")

        if (!AppUtils.getAppSetting().salesLineCommentEnabled) {
            binding.dialogBox.noteView.visibility = GONE
        }


        // With actualPrice equal to -99.0 the details and Update button are hidden and the message
        // is shown instead; the campaign branch below shows them again if a campaign line exists.
        if (salesLine.actualPrice == -99.0) {
            binding.dialogBox.layoutLineDetail.visibility = GONE
            binding.dialogBox.message.visibility = VISIBLE
            binding.dialogBox.btnUpdate.visibility = GONE
        } else {
            binding.dialogBox.layoutLineDetail.visibility = VISIBLE
            binding.dialogBox.message.visibility = GONE
            binding.dialogBox.btnUpdate.visibility = VISIBLE
        }

        //unit of measure
        binding.dialogBox.tvUnitOfMeasureCode.text = salesLine.unitOfMeasure.code + " (" + salesLine.item.baseUnitOfMeasure + ")"

        binding.dialogBox.tvPriceForCampaign.text = AppUtils.formatPrice(salesLine.actualPrice)

        // For the item unit matching the line's unit, the per-base-unit price is the pack price
        // divided by quantityPer, for example 12.0 / 6 = 2.00; the loop does not break, so the
        // last match wins.
        for (itemUnitOfMeasure in salesLine.item.itemUnitOfMeasures) {
            if (salesLine.unitOfMeasure?.code!!.contentEquals(itemUnitOfMeasure.code)) {
                binding.dialogBox.tvUnitPriceForCampaign.text = AppUtils.formatPrice(salesLine.actualPrice / itemUnitOfMeasure.quantityPer)
                if (preOrderCampaignLine != null) {
                    binding.dialogBox.tvUnitPriceForCampaign.text = AppUtils.formatPrice(preOrderCampaignLine!!.price / itemUnitOfMeasure.quantityPer)
                    binding.dialogBox.tvCampaignTag.visibility = VISIBLE
                } else {
                    binding.dialogBox.tvCampaignTag.visibility = GONE
                }
            }
        }

        // The campaign case overrides the -99.0 layout choice made above, so a campaign line can
        // always be updated.
        if (preOrderCampaignLine != null) {
            //update campaign price
            binding.dialogBox.tvPriceForCampaign.text = AppUtils.formatPrice(preOrderCampaignLine!!.price)
            binding.dialogBox.layoutPrice.visibility = VISIBLE
            binding.dialogBox.panelCustomPricePanel.visibility = GONE
            binding.dialogBox.layoutLineDetail.visibility = VISIBLE
            binding.dialogBox.message.visibility = GONE
            binding.dialogBox.btnUpdate.visibility = VISIBLE
        } else {
            //check allowPriceAdjustment for sales persons
            if (AppUtils.getAppSetting().getAllowPriceAdjustment() && AppUtils.isSalesPerson()) {
                //price adjustment is allowed
                binding.dialogBox.layoutPrice.visibility = GONE
                binding.dialogBox.panelCustomPricePanel.visibility = VISIBLE


                // Titles the two custom-price fields: the base unit name and the line's selected
                // unit code.
                binding.dialogBox.tvDbCustomPriceBaseUnitOfMeasureTitle.text = salesLine.item.objBaseUnitOfMeasure.name
                binding.dialogBox.tvDbSelectedPriceTitle.text = salesLine.unitOfMeasure.code
            } else {
                binding.dialogBox.layoutPrice.visibility = VISIBLE
                binding.dialogBox.panelCustomPricePanel.visibility = GONE
            }
        }

        // The quantity watcher is attached only after this method runs, so setting the count here
        // does not recompute the price.
        binding.dialogBox.edtCount.setText(AppUtils.formatQuantity(salesLine.quantity))


        // Setting this flag first makes the selected-unit price watcher, already attached when
        // there is no campaign, derive the base price and percentage from the value written below.
        isLineSelectedUnitPriceChanging = true
        if (salesLine.unitPrice == -1.0) {
            //-1.0 means custom price for line is not set
            val actualPreOrderPrice: Double = salesLine.item.getActualPrice(salesLine.unitOfMeasure, salesLine.quantity, AppUtils.getSelectedCustomer().priceGroup)
            binding.dialogBox.edtDbSelectedUnitCustomPrice.setText(AppUtils.formatPriceValue(actualPreOrderPrice))
        } else {
            binding.dialogBox.edtDbSelectedUnitCustomPrice.setText(AppUtils.formatPriceValue(salesLine.unitPrice))
        }
    }


    private fun addTextChangeWatcher(editText: EditText, unitOfMeasure: UnitOfMeasure) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                setCustomPriceForUnitsForSalesLine(charSequence, editText.id, unitOfMeasure)
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
    }

    private fun basketCountChangedForSalesLine(selectedUnitOfMeasure: UnitOfMeasure) {
        var lineItemCountStr: String = binding.dialogBox.edtCount.text.toString()
        if (lineItemCountStr != "") {
            try {
                val quantity: Double = lineItemCountStr.replace(",", ".").toDouble()
                val actualPrice: Double = salesLine.item.getActualPrice(selectedUnitOfMeasure, quantity, AppUtils.getSelectedCustomer().priceGroup)

                isLineSelectedUnitPriceChanging = true
                lineItemCountStr = AppUtils.formatPriceValue(actualPrice)
                binding.dialogBox.edtDbSelectedUnitCustomPrice.setText(lineItemCountStr)
            } catch (ex: Exception) {
                return
            }
        }
    }


    /**
     * Clearing the base and percentage flags lets the price write in
     * basketCountChangedForSalesLine reach the selected-unit branch. Example: "2,5" becomes 2.5,
     * and +1 gives 3.5. Unparsable text counts as 1.0, so minus gives 0 and nothing is set.
     * Because the count must stay above zero, minus at 1 leaves the count unchanged.
     */
    private fun changeQuantity(changeCount: Int) {
        isLineBasePriceChanging = false
        isLinePercentageChanging = false
        var lineItemCountStr: String = binding.dialogBox.edtCount.text.toString()
        lineItemCountStr = lineItemCountStr.replace(",", ".")
        val count: Double = try {
            lineItemCountStr.toDouble() + changeCount
        } catch (ex: Exception) {
            1.0 + changeCount
        }
        if (count > 0) binding.dialogBox.edtCount.setText(AppUtils.formatQuantity(count))
    }


    @SuppressLint("ClickableViewAccessibility")
    private fun setOnTouchListener(edt: EditText) {
        // Replaces any existing touch listener on the field; selecting all on focus lets typing
        // overwrite the old value.
        edt.setOnTouchListener(KeyboardShowTouchListener(edt))
        edt.setSelectAllOnFocus(true)
    }


    @SuppressLint("ClickableViewAccessibility")
    fun addTouchListenerForEditText(editText: EditText) {

        // This listener replaces any earlier one and marks the touched field as the driver for the
        // text watchers.
        editText.setOnTouchListener { _, _ ->
            if (editText.id == binding.dialogBox.edtDbCustomPriceBase.id) {
                isLineBasePriceChanging = true
                isLinePercentageChanging = false
                isLineBasketCountChanging = false
                isLineSelectedUnitPriceChanging = false
            } else if (editText.id == binding.dialogBox.edtDbPercentage.id) {
                isLinePercentageChanging = true
                isLineBasePriceChanging = false
                isLineBasketCountChanging = false
                isLineSelectedUnitPriceChanging = false
            } else if (editText.id == binding.dialogBox.edtDbSelectedUnitCustomPrice.id) {
                isLineBasePriceChanging = false
                isLinePercentageChanging = false
                isLineSelectedUnitPriceChanging = true
                isLineBasketCountChanging = false
            } else if (editText.id == binding.dialogBox.edtCount.id) {
                isLinePercentageChanging = false
                isLineBasePriceChanging = false
                isLineSelectedUnitPriceChanging = false
                isLineBasketCountChanging = true
            }
            KeyboardUtils.showSoftInputDelayed(editText.context, editText)
            // Returning false leaves the touch unconsumed, so the EditText still gets focus and
            // cursor handling.
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = NewSalesLineDetailBinding.inflate(
            layoutInflater
        )
        setContentView(binding.root)
        numberFormat = NumberFormat.getInstance(EdafApplication.getLocale())

        // Tapping outside the dialog box discards edits without saving.
        binding.clickArea.setOnClickListener {
            finish()
        }

        val salesLineId = intent.getStringExtra("SalesLineId")
        val line = realm.where(SalesLine::class.java).equalTo("id", salesLineId).findFirst()
       // If no line has the id, the activity finishes and returns before anything touches the
       // lateinit salesLine.
       line?.let {
           salesLine = it
           preOrderCampaignLine =
               realm.where(PreOrderCampaignLine::class.java).equalTo("lineNo", it.preOrderCampaignLineNo).and()
                   .equalTo("headerNo", it.preOrderCampaignNo).findFirst()
       } ?: run {
           finish()
           return
       }

        binding.dialogBox.btnDelete.setOnClickListener {
            // The line is removed from the basket immediately, without confirmation.
            BasketManager.deleteLine(salesLine, null)
            KeyboardUtils.hideKeyboard(this)
            finish()
        }

        binding.dialogBox.btnUpdate.setOnClickListener {
            var lineItemCountStr = binding.dialogBox.edtCount.text.toString()
            var quantity = 0.0
            if (!lineItemCountStr.contentEquals("")) {
                try {
                    // An empty quantity stays 0.0 and is still passed to setLine; an unparsable one saves nothing.
                    quantity = binding.dialogBox.edtCount.text.toString().replace(",", ".").toDouble()
                } catch (ignored: Exception) {
                    return@setOnClickListener
                }
            }

            var lineCustomPrice: Double
            // check if the user is allowed to set a custom price
            if (binding.dialogBox.panelCustomPricePanel.visibility == VISIBLE && preOrderCampaignLine == null && AppUtils.isSalesPerson() && AppUtils.getAppSetting().getAllowPriceAdjustment()) {
                lineItemCountStr = binding.dialogBox.edtDbSelectedUnitCustomPrice.text.toString()
                if (lineItemCountStr.contentEquals("")) {
                    lineCustomPrice = salesLine.unitPrice
                } else {
                    lineItemCountStr = binding.dialogBox.edtDbSelectedUnitCustomPrice.text.toString()
                    if (lineItemCountStr == "") lineItemCountStr = "0"
                    try {
                        lineCustomPrice = lineItemCountStr.toDouble()
                    } catch (ex: Exception) {
                        lineCustomPrice = numberFormat.parse(lineItemCountStr, ParsePosition(0))?.toDouble() ?: return@setOnClickListener
                    }
                }
            } else {
                lineCustomPrice = salesLine.unitPrice
            }


            // Quantity, unit and price are saved before the note, so setNote works on the updated
            // line.
            BasketManager.setLine(
                salesLine,
                quantity,
                salesLine.unitOfMeasure,
                lineCustomPrice,
                "",
                null
            )


            //set line note
            if (binding.dialogBox.edtLineNote.text.toString() != "" && AppUtils.getAppSetting().salesLineCommentEnabled) BasketManager.setNote(binding.dialogBox.edtLineNote.text.toString(), salesLine)


            // Hide keyboard.
            KeyboardUtils.hideKeyboard(this)
            finish()
        }

        binding.dialogBox.imgIncrease.setOnClickListener {
            changeQuantity(
                1
            )
        }

        binding.dialogBox.imgDecrease.setOnClickListener {
            changeQuantity(
                -1
            )
        }

        // Listeners go on before prepareUIElements so its initial price text already fills the
        // derived fields.
        if (preOrderCampaignLine == null) {
            //add touch listeners, campaign prices are not editable
            setOnTouchListener(binding.dialogBox.edtDbPercentage)
            setOnTouchListener(binding.dialogBox.edtDbCustomPriceBase)
            setOnTouchListener(binding.dialogBox.edtDbSelectedUnitCustomPrice)
            setOnTouchListener(binding.dialogBox.edtCount)
            addTouchListenerForEditText(binding.dialogBox.edtDbCustomPriceBase)
            addTouchListenerForEditText(binding.dialogBox.edtDbPercentage)
            addTouchListenerForEditText(binding.dialogBox.edtDbSelectedUnitCustomPrice)
            addTouchListenerForEditText(binding.dialogBox.edtCount)
            addTextChangeWatcher(binding.dialogBox.edtDbCustomPriceBase, salesLine.unitOfMeasure)
            addTextChangeWatcher(binding.dialogBox.edtDbPercentage, salesLine.unitOfMeasure)
            addTextChangeWatcher(binding.dialogBox.edtDbSelectedUnitCustomPrice, salesLine.unitOfMeasure)
        }

        prepareUIElements()
        // This is attached last, so every later quantity change, including the plus and minus
        // buttons, reprices the line.
        binding.dialogBox.edtCount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                basketCountChangedForSalesLine(salesLine.unitOfMeasure)
            }

            override fun afterTextChanged(editable: Editable) {}
        })
    }

    override fun onResume() {
        super.onResume()
        // The custom price field gets focus while the keyboard is explicitly hidden, so the dialog
        // opens without the soft keyboard.
        binding.dialogBox.edtDbSelectedUnitCustomPrice.requestFocus()
        KeyboardUtils.hideKeyboardFor(this, binding.dialogBox.edtDbSelectedUnitCustomPrice)
        KeyboardUtils.hideKeyboard(this)
    }


    fun setCustomPriceForUnitsForSalesLine(charSequence: CharSequence, callerEdt: Int, unitOfMeasureForSalesLine: UnitOfMeasure) {
        var charSequenceStr = charSequence.toString().trim { it <= ' ' }
        if (charSequenceStr == "") {
            charSequenceStr = "0"
        }
        var inputForPriceChange: Double
        try {
            inputForPriceChange = charSequenceStr.toDouble()
        } catch (ex: Exception) {
            inputForPriceChange = numberFormat.parse(charSequenceStr, ParsePosition(0))?.toDouble() ?: return
        }

        val percentage: Double
        val unitPrice: Double
        val basePrice: Double
        // Example: with quantityPer 6, a base price of 1.5 gives a unit price of 9.0. The
        // percentage is WHFormatter.diff of the unit's list price and the new price, times 100,
        // over the list price.
        if (isLineBasePriceChanging && !isLineSelectedUnitPriceChanging && !isLinePercentageChanging && callerEdt == R.id.edtDbCustomPriceBase) {
            basePrice = inputForPriceChange
            unitPrice = basePrice * unitOfMeasureForSalesLine.quantityPer
            percentage = (WHFormatter.diff(unitOfMeasureForSalesLine!!.price, unitPrice) * 100) / unitOfMeasureForSalesLine!!.price


            binding.dialogBox.edtDbSelectedUnitCustomPrice.setText(AppUtils.formatPriceValue(unitPrice))
            binding.dialogBox.edtDbPercentage.setText(AppUtils.formatPriceValue(percentage))
        } else if (isLineSelectedUnitPriceChanging && !isLineBasePriceChanging && !isLinePercentageChanging && callerEdt == R.id.edtDbSelectedUnitCustomPrice) {
            unitPrice = inputForPriceChange
            basePrice = unitPrice / unitOfMeasureForSalesLine.quantityPer
            percentage = (WHFormatter.diff(unitOfMeasureForSalesLine!!.price, unitPrice) * 100) / unitOfMeasureForSalesLine!!.price


            binding.dialogBox.edtDbCustomPriceBase.setText(AppUtils.formatPriceValue(basePrice))
            binding.dialogBox.edtDbPercentage.setText(AppUtils.formatPriceValue(percentage))
        } else if (!isLineSelectedUnitPriceChanging && !isLineBasePriceChanging && isLinePercentageChanging && callerEdt == R.id.edtDbPercentage) {
            percentage = inputForPriceChange
            val originalUnitPrice = salesLine.unitOfMeasure!!.price
            unitPrice = WHFormatter.diff(originalUnitPrice, (salesLine.unitOfMeasure!!.price * percentage) / 100)
            basePrice = unitPrice / salesLine.unitOfMeasure!!.quantityPer

            binding.dialogBox.edtDbSelectedUnitCustomPrice.setText(AppUtils.formatPriceValue(unitPrice))
            binding.dialogBox.edtDbCustomPriceBase.setText(AppUtils.formatPriceValue(basePrice))
        }
    }
}
