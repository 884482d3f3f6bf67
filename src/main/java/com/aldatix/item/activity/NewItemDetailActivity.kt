/*
 * Shows one item's detail card for the selected customer and lets the user pick a unit of measure,
 * adjust its price and add a quantity to the basket. onCreate loads the item from Realm by the id
 * extra, builds one tab per unit of measure and fills the info, stock, deposit, last-price and
 * minimum-quantity sections. Text watchers make the base-unit price, selected-unit price and
 * discount percentage fields recompute one another; flags set when a field is touched decide which
 * field drives the recompute. Adding goes through BasketManager.setItem and closes the screen on
 * success. Short scanner input is rebroadcast to this activity's receiver as add or tab-switch
 * actions, and onResume applies a price handed over through LibraryGlobals.
 */
package com.aldatix.item.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.baktat.blgstuttgart.R
import com.aldatix.EdafApplication
import com.aldatix.ViewIds
import com.aldatix.base.BarcodeActivity
import com.aldatix.basket.activity.FullscreenCountActivity
import com.aldatix.basket.activity.NewSalesLineDetailActivity
import com.aldatix.customprice.NewItemDetailBinding
import com.aldatix.globals.LibraryGlobals
import com.aldatix.item.adapter.ItemDepositAdapter
import com.aldatix.item.adapter.ItemMinimumQuantityPrices
import com.aldatix.item.adapter.LastPricesAdapter
import com.aldatix.item.adapter.SalesLineForItemAdapter
import com.aldatix.main.utils.AppAnalyticsTracker
import com.aldatix.managers.BasketManager
import com.aldatix.managers.BasketManagerCallback
import com.aldatix.managers.ConnectionManager
import com.aldatix.managers.DialogManager
import com.aldatix.managers.ImageManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Brand
import com.aldatix.models.DepositReference
import com.aldatix.models.Item
import com.aldatix.models.LastPrice
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.SalesLine
import com.aldatix.models.UnitOfMeasure
import com.aldatix.shared.activities.ImageViewerActivity
import com.aldatix.shared.utils.BarcodeHandler
import com.aldatix.shared.utils.KeyboardUtils
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.WHFormatter
import com.aldatix.shared.utils.applyTint
import com.google.android.material.tabs.TabLayout
import io.realm.RealmList
import java.text.NumberFormat
import org.json.JSONObject

/**
 * Extends BarcodeActivity so scans arrive in onBarcodeResult. onClick dispatches taps on the like
 * icon, the see-more row, the price-group button and the add button by comparing view ids.
 */
class NewItemDetailActivity : BarcodeActivity(), View.OnClickListener {

    /**
     * Inflated at the start of onCreate, before any other view access; the rest of the views are
     * reached through it or through findViewById with ViewIds.
     */
    lateinit var binding: NewItemDetailBinding

    //region Properties

    var lineNo = 0

    /**
     * Read from the "HeaderNo" extra, empty when absent. Together with lineNo == 0 it decides
     * whether the quantity field takes focus at start, and lineNo alone decides refocusing after a
     * TAB broadcast.
     */
    var headerNo = ""

    //endregion

    //region Private Properties

    private var selectedUnitOfMeasure: UnitOfMeasure? = null

    /**
     * Price of one selected unit as currently edited. It is set from the unit's list price on tab
     * selection, overwritten by each branch of setCustomPriceForUnits,
     * and passed to BasketManager.setItem.
     */
    private var customPriceForSelectedUnit: Double = 0.0
    /**
     * These flags record which price field the user last touched (see
     * addTouchListenerForEditText). setCustomPriceForUnits recomputes only when exactly one of the
     * three price flags is true and the caller id matches it, so the setText calls it makes on the
     * other fields do not feed back. Example: touching edtPercentage sets only
     * isPercentageChanging; its watcher rewrites the other two fields, whose own watchers then see
     * a non-matching caller and do nothing.
     */
    private var isSelectedUnitPriceChanging: Boolean = false
    private var isBasePriceChanging: Boolean = false
    private var isPercentageChanging: Boolean = false
    private var isBasketCountChanging: Boolean = false

    /**
     * The "count" extra as received. While it is non-empty, selectUnitOfMeasure writes it into the
     * quantity field instead of 1 on every tab change; onDestroy clears it.
     */
    private var count: String? = null

    //endregion

    //region Components

    private val tabSelectedListener: TabLayout.OnTabSelectedListener =
            object : TabLayout.OnTabSelectedListener {
                // Tab tags hold the UnitOfMeasure set in prepareTabLayout, so selecting a tab
                // makes that unit current and reloads its prices and deposits.
                override fun onTabSelected(tab: TabLayout.Tab) {
                    selectedUnitOfMeasure = tab.tag as UnitOfMeasure?
                    selectedUnitOfMeasure?.let { selectUnitOfMeasure(it) }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}

                override fun onTabReselected(tab: TabLayout.Tab) {}
            }

    /**
     * Same view as binding.tabLayoutUnitOfMeasure. It is assigned in onCreate before the receiver
     * is registered, so onReceive and checkChangingPrice can use it.
     */
    private lateinit var tabLayout: TabLayout

    /**
     * True when at least one unit of measure has a price other than -99.0; computed in
     * prepareItemDetail and used there to hide the tab strip.
     */
    private var tabLayoutVisibleStatus: Boolean = false

    /**
     * Loaded in onCreate by the "selectedItemId" extra. Most methods dereference it with !!, so
     * they rely on onCreate having found it.
     */
    private var item: Item? = null

    //endregion

    //region Listeners
    private var lastPriceResponseListener: Response.Listener<JSONObject> = Response.Listener { response ->
        try {
            // Handles the reply to the request made in arrangeLastPrices. A non-empty
            // "responseBody" array is stored through LastPriceInsertTransaction and then read back
            // from Realm by setLastPricesToView, so the list shows stored rows filtered by item
            // and customer. An empty array or a failed checkResponse leaves the section hidden.
            if (checkResponse(response)) {
                val jsonArray = response.getJSONArray("responseBody")
                if (jsonArray.length() > 0) {
                    realm.executeTransaction(LastPriceInsertTransaction(jsonArray))
                    setLastPricesToView()
                }
            }
        } catch (e: Exception) {
            // Any parse or storage failure hides the last-prices section and shows the generic
            // error message.
            e.printStackTrace()
            binding.layoutLastPrices.visibility = View.GONE
            dialogManager.showError(AppUtils.defaultErrorMessage)
        }
    }

    /**
     * Shows cost, profit and margin for the entered quantity; the name label is made clickable for
     * this only when the conditions near the end of onCreate hold. Returns at once when item is
     * null.
     */
    private fun itemNameLabelPressed() {
        if (item == null) {
            return
        }
        // Both totals scale by the quantity and by quantityPer, so the margin ratio does not
        // depend on either. Example: quantity 2, cost 1.5, unit price field 12, quantityPer 6
        // gives cost total 18 and price total 144.
        val basketCount: Double
        val unitPrice: Double
        try {
            basketCount = binding.edtBasketCount.text.toString().replace(",", ".").toDouble()
            val priceTxt = binding.viewItemPrice.edtSelectedUnitCustomPrice.text.toString().trim()
            unitPrice = try {
                priceTxt.toDouble()
            } catch (e: Exception) {
                numberFormat.parse(priceTxt)!!.toDouble()
            }
        } catch (e: Exception) {
            return
        }
        val unitCostTL = basketCount *
                item!!.cost * selectedUnitOfMeasure!!.quantityPer

        val unitPriceTLWithVAT = basketCount *
                unitPrice * selectedUnitOfMeasure!!.quantityPer

        val netProfit = unitPriceTLWithVAT - unitCostTL
        // The percentage is taken over the price total, not the cost: continuing the example, (144
        // - 18) / 144 * 100 = 87.5.
        val percentageOfCost = (unitPriceTLWithVAT - unitCostTL) / unitPriceTLWithVAT * 100

        // Three lines: cost formatted as a quantity, profit formatted as a price, then the
        // percentage prefixed with "%".
        val message = AppUtils.formatQuantity(item!!.cost) + " \n " +
                AppUtils.formatPrice(netProfit) + " \n %" + AppUtils.formatPriceValue(percentageOfCost)

        dialogManager.showMessage("", message)
    }

    //endregion

    //region BroadCast

    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Receives the actions sent by onBarcodeResult. An intent with no action is handled as
        // FINISH_ACTIVITY.
        override fun onReceive(context: Context, intent: Intent) {
            var action = intent.action

            if (action == null)
                action = "FINISH_ACTIVITY"

            if (action == "FINISH_ACTIVITY")
                finish()

            // ADD_TO_BASKET carries the scanned text as "count". It is copied into the quantity
            // field only when item.qtyInKgFrom128Ean is true; otherwise the field's current value
            // is added.
            if (action == "ADD_TO_BASKET") {
                val count = intent.getStringExtra("count")
                try {
                    if (item!!.qtyInKgFrom128Ean) {
                        val edtQuantity = findViewById<EditText>(ViewIds.edtBasketCount)
                        edtQuantity.setText(count)
                    }

                    addItemToBasket("")

                } catch (e: Exception) {
                    addItemToBasket("")
                }
            }

            // TAB moves the selection one tab to the left, wrapping from the first to the last;
            // with 3 tabs at position 0 it selects position 2.
            if (action == "TAB") {
                var position = tabLayout.selectedTabPosition - 1
                if (position < 0)
                    position = tabLayout.tabCount - 1

                tabLayout.getTabAt(position)!!.select()
                tabLayout.clearFocus()
                // For an existing line (lineNo not 0), focus goes back to the quantity field with
                // its text selected, so the next input replaces it.
                if (lineNo != 0) {
                    val edtFocus = findViewById<EditText>(ViewIds.edtBasketCount)
                    edtFocus.requestFocus()
                    edtFocus.selectAll()
                }
            }
        }
    }

    //endregion


    //region Override Functions
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = NewItemDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        numberFormat = NumberFormat.getInstance(EdafApplication.getLocale())

        // The editable price block shows only for salespeople when price adjustment is allowed.
        // The read-only block shows in exactly the opposite case, and the price-group button
        // additionally needs itemPriceGroupSelectionEnabled.
        val allowPriceAdjustment = AppUtils.getAppSetting().allowPriceAdjustment
        viewSetVisibility(allowPriceAdjustment && AppUtils.isSalesPerson(), binding.viewItemPrice.layoutCustomPrice)
        viewSetVisibility(
                !AppUtils.getAppSetting().allowPriceAdjustment || !AppUtils.isSalesPerson(), binding.viewItemPrice.layoutPrice
        )
        viewSetVisibility(
                AppUtils.getAppSetting().allowPriceAdjustment && AppUtils.isSalesPerson()
                        && AppUtils.getAppSetting().itemPriceGroupSelectionEnabled, binding.btnShowPriceGroupPrices
        )

        dialogManager = DialogManager(this)
        // All three price fields and the quantity field get EditTextTouchListener and select-all
        // on focus. For salespeople, arrangeForSalesperson later replaces the touch listener on
        // the three price fields, since a view keeps a single touch listener.
        setOnTouchListener(binding.viewItemPrice.edtPercentage)
        setOnTouchListener(binding.viewItemPrice.edtCustomPriceBase)
        setOnTouchListener(binding.viewItemPrice.edtSelectedUnitCustomPrice)
        setOnTouchListener(binding.edtBasketCount)
        KeyboardUtils.setQuantityInputType(binding.edtBasketCount)
        tabLayout = binding.tabLayoutUnitOfMeasure
        // Registered before prepareTabLayout so that the tab selected while the strip is built
        // already runs selectUnitOfMeasure and fills the prices.
        tabLayout.addOnTabSelectedListener(tabSelectedListener)

        lineNo = intent.getIntExtra("LineNo", 0)
        headerNo = intent.getStringExtra("HeaderNo").orEmpty()
        val itemId = intent.getStringExtra("selectedItemId")

        // Looks the item up by its "id" field. A missing extra or unknown id leaves item null, and
        // the else branch finishes the activity.
        item = realm.where(Item::class.java).equalTo("id", itemId).findFirst()
        count = intent.getStringExtra("count")

        if (item != null) {
            val unitOfMeasures = item!!.itemUnitOfMeasures
            // The unit to open on is the "unitOfMeasureCode" extra when present, unless
            // openItemDetailCardWithSalesUnitOfMeasure forces the item's sales unit; without the
            // extra the sales unit is used as well.
            val uomCode = if (!AppUtils.getAppSetting().openItemDetailCardWithSalesUnitOfMeasure) {
                if (intent.hasExtra("unitOfMeasureCode")) {
                    intent.getStringExtra("unitOfMeasureCode")
                } else {
                    item!!.objSalesunitOfMeasure.code
                }
            } else {
                item!!.objSalesunitOfMeasure.code
            }
            uomCode?.let { code ->
                prepareTabLayout(unitOfMeasures, code)
            }
        } else {
            finish()
            return
        }


        // Runs after the tabs exist. arrangeForSalesperson reads selectedUnitOfMeasure with !!, so
        // it has to come after prepareTabLayout.
        prepareItemDetail()
        tabLayout.addOnTabSelectedListener(tabSelectedListener)

        arrangeForSalesperson()
        arrangeLastPrices()

        // "ENTER" is registered alongside the other actions; onReceive handles FINISH_ACTIVITY,
        // ADD_TO_BASKET and TAB.
        val intentFilter = IntentFilter()
        intentFilter.addAction("ADD_TO_BASKET")
        intentFilter.addAction("FINISH_ACTIVITY")
        intentFilter.addAction("TAB")
        intentFilter.addAction("ENTER")

        // Registered as not exported, so other apps cannot deliver these actions.
        registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)

        // The keyboard's Done action adds the item; returning false keeps the default editor
        // handling.
        binding.edtBasketCount.setOnEditorActionListener(object : android.widget.TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addItemToBasket("")
                }
                return false
            }
        })

        // Every edit of the quantity recomputes the selected-unit price for that quantity through
        // basketCountChanged.
        binding.edtBasketCount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                basketCountChanged()
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        // A new entry, with no line number and no header, starts with focus in the quantity field.
        if (lineNo == 0 && headerNo == "")
            binding.edtBasketCount.requestFocus()

        preparePreOrderCampaign()

        setSalesLinesToView()

        binding.layoutAppBar.backButtonContainerLayout.setOnClickListener {
            onBackPressed()
        }

        arrangeBuyMorePrices()

        //set itemNameLabel as button if allowed
        item?.let {
            // The item name turns into a button only when the user may see prices, the item has a
            // positive cost and showCostOnItemCard is on.
            if (AppUtils.getUser().showPrices && it.cost > 0) {
                if (AppUtils.getAppSetting().showCostOnItemCard) {

                    //it is set as normal label so we updated as button
                    binding.viewItemInfo.tvName.setOnClickListener {
                        itemNameLabelPressed()
                    }
                }
            }
        }
    }

    /**
     * Dismisses any open dialog, drops references and unregisters the receiver. unregisterReceiver
     * throws when the receiver is not registered; that is logged instead of crashing.
     */
    override fun onDestroy() {
        super.onDestroy()

        dialogManager?.dismissDialog()

        count = null
        selectedUnitOfMeasure = null
        item = null

        try {
            unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Runtime.getRuntime().gc()
        System.gc()
    }

    /**
     * checkChangingPrice applies a price handed over by the price-group screen before the basket
     * lines are reloaded. Returning from a sales-line detail also refreshes the list.
     */
    override fun onResume() {
        checkChangingPrice()
        setSalesLinesToView()
        super.onResume()
    }

    //endregion

    @SuppressLint("SetTextI18n")
    private fun prepareItemDetail() {
        // Fills the info panel from the item. Everything inside is skipped when item is null, but
        // the keyboard setup at the end still runs.
        item?.let { item ->
            binding.viewItemInfo.tvItemId.text = item.id
            binding.viewItemInfo.tvName.text = item.name
            binding.viewItemInfo.tvItemTax.text = item.vatPercentageStr
            binding.viewItemInfo.tvItemDescription.text = item.description
            binding.btnAdd.text = TranslationManager.translate("Add")
            binding.layoutAppBar.titleTextView.text = TranslationManager.translate("ItemDetail")

            val brand: Brand? = item.brand
            if (brand != null) {
                binding.viewItemInfo.brandCode.text = brand.code
                ImageManager.loadImageFromUrl(this, binding.viewItemInfo.brandVisual, brand.visualUrl)
            } else {
                binding.viewItemInfo.brandLayout.visibility = View.GONE
            }

            val description = item.description
            if (description == null || description.isEmpty()) {
                binding.viewItemInfo.tvItemDescription.visibility = View.GONE
            }

            //Stock
            binding.viewItemInfo.tvStockStatus.text = item.inventoryWithSalesUnitOfMeasure

            // Status 1 and 2 tint the stock badge background. Status 3 replaces the text with
            // inventoryTxt and tints it only when the inventory quantity is at most zero,
            // otherwise it keeps inventoryWithSalesUnitOfMeasure. Any other status hides the
            // badge.
            when (item.inventoryStatus) {
                1 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    binding.viewItemInfo.tvStockStatus.background.setTint(
                        ContextCompat.getColor(
                            this,
                            R.color.onSuccess
                        )
                    )
                2 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    binding.viewItemInfo.tvStockStatus.background.setTint(
                        ContextCompat.getColor(
                            this,
                            R.color.onWarning
                        )
                    )
                3 -> if (item.inventoryQuantity <= 0) {
                    binding.viewItemInfo.tvStockStatus.text = item.inventoryTxt
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        binding.viewItemInfo.tvStockStatus.background.setTint(
                            ContextCompat.getColor(
                                this,
                                R.color.onError
                            )
                        )
                }
                else ->
                    binding.viewItemInfo.tvStockStatus.visibility = View.GONE
            }

            binding.viewItemInfo.tvStockStatus.setTextColor(ContextCompat.getColor(this, item.inventoryStatusColor))

            // An empty stock text hides the badge whatever the status.
            if (binding.viewItemInfo.tvStockStatus.text == "") {
                binding.viewItemInfo.tvStockStatus.visibility = View.GONE
            }

            //visual
            ImageManager.loadImage(binding.viewItemInfo.imgItem, item.visual)

            //like
            binding.viewItemInfo.imgItemLike.setImageDrawable(
                ContextCompat.getDrawable(
                    this, if (item.isLiked) R.drawable.ic_favorite else R.drawable.ic_favorite_border
                )
            )

            if (item.isLiked)
                binding.viewItemInfo.imgItemLike.applyTint(ContextCompat.getColor(this, R.color.red))
            else
                binding.viewItemInfo.imgItemLike.applyTint(ContextCompat.getColor(this, R.color.onSurfaceLowEmphasis))

            // The quantity defaults to 1 when the field is empty.
            if (binding.edtBasketCount.text == null || binding.edtBasketCount.text.isEmpty())
                binding.edtBasketCount.setText(1.toString())

            // When the sales unit's price is -99.0, the price block and the add row are hidden and
            // the message is shown; selectUnitOfMeasure applies the same rule to each selected
            // unit.
            if (item.objSalesunitOfMeasure.price == -99.0) {
                binding.tabLayoutUnitOfMeasure.visibility = View.VISIBLE
                binding.viewItemPrice.viewItemPriceLayout.visibility = View.GONE
                binding.layoutAdd.visibility = View.GONE
                binding.viewItemPrice.message.visibility = View.VISIBLE
            }

            // Stops at the first unit whose price is not -99.0 with the flag true. When every unit
            // has -99.0 the flag ends false, and an empty list leaves its previous value.
            for (unitOfMeasure: UnitOfMeasure? in item.itemUnitOfMeasures) {
                if (unitOfMeasure!!.price != -99.0) {
                    tabLayoutVisibleStatus = true
                    break
                }
                tabLayoutVisibleStatus = false
            }

            // With no unit carrying a price other than -99.0, the tab strip and the message are
            // hidden as well.
            if (!tabLayoutVisibleStatus) {
                binding.tabLayoutUnitOfMeasure.visibility = View.GONE
                binding.viewItemPrice.message.visibility = View.GONE
            }
        }

        // Sets the window's soft-input state to hidden, then asks for the keyboard on the quantity
        // field with SHOW_IMPLICIT.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        val imm =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.edtBasketCount, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Assigned at the start of onCreate, before any text watcher can call setCustomPriceForUnits.
     */
    private lateinit var numberFormat: NumberFormat

    /**
     * Installs EditTextTouchListener and select-all on focus, so a tapped field's old value is
     * replaced by typing.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setOnTouchListener(edt: EditText) {
        edt.setOnTouchListener(EditTextTouchListener(edt))
        edt.setSelectAllOnFocus(true)
    }

    /**
     * Reads the quantity field and accepts a comma as the decimal separator, so "2,5" becomes 2.5.
     * Blank or unparsable text returns without adding. setItem receives customPriceForSelectedUnit
     * and the barcode. On success a tablet with the quantity panel enabled opens
     * FullscreenCountActivity, then the screen finishes. An under-cost error opens the reason
     * dialog with the same values; other errors are shown as a toast.
     */
    private fun addItemToBasket(note: String?) {
        KeyboardUtils.hideKeyboardFor(this, findViewById<EditText>(ViewIds.edtBasketCount))
        val txtCount = findViewById<EditText>(ViewIds.edtBasketCount).text.toString()

        var count: Double
        if (txtCount.isBlank()) {
            return
        }
        try {
            count = txtCount.replace(",", ".").toDouble()
        } catch (e: Exception) {
            return
        }

        BasketManager.setItem(item!!, count, selectedUnitOfMeasure!!,
            customPriceForSelectedUnit, "", note, "", 0,
            false, true, object : BasketManagerCallback {
                override fun onSuccess(message: String?) {
                    if (AppUtils.isTablet() && AppUtils.getUser().showQuantitPanel) {
                        // Panel texts: quantity with unit name, and a pack suffix built from the
                        // Double quantityPer, e.g. quantityPer 12.0 with base unit "Piece" gives "
                        // (12.0 x Piece)".
                        var addedTxt = ("${AppUtils.formatQuantity(count)} ${selectedUnitOfMeasure!!.name}")
                        var addedTxt2 = (" (" + selectedUnitOfMeasure!!.quantityPer + " x " + item!!.objBaseUnitOfMeasure.name + ")")
                        // The suffix is dropped when the selected unit has the same code as
                        // objBaseUnitOfMeasure.
                        if (selectedUnitOfMeasure?.code == item!!.objBaseUnitOfMeasure?.code) addedTxt2 = ""

                        val quantityIntent = Intent(
                            this@NewItemDetailActivity, FullscreenCountActivity::class.java
                        )
                        quantityIntent.putExtra("txt1s", addedTxt)
                        quantityIntent.putExtra("txt2s", item!!.name)
                        quantityIntent.putExtra("txt4s", addedTxt2)
                        // txt3s shows the basket's total quantity followed by the translated word
                        // for "Piece".
                        quantityIntent.putExtra(
                            "txt3s", "${BasketManager.getTotalQuantityOfBasket()}" + "  " + TranslationManager.translate("Piece")
                        )
                        startActivity(quantityIntent)
                    }
                    finish()
                }

                override fun onError(error: BasketManager.Error) {
                    if (error.code == BasketManager.Error.ErrorCode.UNDERCOSTREASONREQUIRED) {
                        showUnderCostReasonDialog(
                            null, item, selectedUnitOfMeasure, count,
                            customPriceForSelectedUnit, true, note
                        )
                    } else DialogManager.showToast(error.message)
                }
            }
        )
        // Reloads this item's basket lines once setItem has been called.
        setSalesLinesToView()
    }

     /**
      * Adds count in the unit of measure named by the campaign line, passing -1.0 as the price
      * together with the campaign's headerNo and lineNo. A count of zero or less does nothing.
      * Success and error handling follow addItemToBasket.
      */
     fun addItemToBasketWithCampaign(count: Double, preOrderCampaignLine: PreOrderCampaignLine, itemUnitOfMeasures: RealmList<UnitOfMeasure>) {
        if (count <= 0)
            return

        var tempSelectedUnitOfMeasure: UnitOfMeasure? = null

        // When several units share the campaign's code, the last match wins.
        for (uom in itemUnitOfMeasures) {
            if (uom.code == preOrderCampaignLine.unitOfMeasureCode) {
                tempSelectedUnitOfMeasure = uom
            }
        }

        BasketManager.setItem(item!!, count, tempSelectedUnitOfMeasure!!, -1.0,
            "", "", preOrderCampaignLine.headerNo!!, preOrderCampaignLine.lineNo, false, true,
            object : BasketManagerCallback {
                override fun onSuccess(message: String?) {
                    if (AppUtils.isTablet() && AppUtils.getUser().showQuantitPanel) {
                        val addedTxt =
                                (AppUtils.formatQuantity(count) + " " + tempSelectedUnitOfMeasure!!.name)
                        val quantityIntent = Intent(
                            this@NewItemDetailActivity,
                            FullscreenCountActivity::class.java
                        )

                        var addedTxt2 = (" (" + tempSelectedUnitOfMeasure!!.quantityPer + " x " + item!!.objBaseUnitOfMeasure.name + ")")
                        if (tempSelectedUnitOfMeasure?.code == item!!.objBaseUnitOfMeasure?.code) addedTxt2 = ""

                        quantityIntent.putExtra("txt1s", addedTxt)
                        quantityIntent.putExtra("txt2s", item!!.name)
                        quantityIntent.putExtra("txt4s", addedTxt2)
                        quantityIntent.putExtra(
                            "txt3s",
                            "" + BasketManager.getTotalQuantityOfBasket() + "  " + TranslationManager.translate(
                                "Piece"
                            )
                        )
                        startActivity(quantityIntent)
                    }
                    finish()
                }

                override fun onError(error: BasketManager.Error) {
                    if (error.code == BasketManager.Error.ErrorCode.UNDERCOSTREASONREQUIRED) {
                        showUnderCostReasonDialog(
                            null, item, tempSelectedUnitOfMeasure, count,
                            -1.0, true, ""
                        )
                    } else DialogManager.showToast(error.message)
                }
            }
        )

        setSalesLinesToView()
    }

    /**
     * Queries the basket's sales lines for this item. None hides the section; otherwise a new
     * adapter is built on each call, and tapping a line opens NewSalesLineDetailActivity with the
     * line id.
     */
    @SuppressLint("SetTextI18n")
    private fun setSalesLinesToView() {
        val salesLines = BasketManager.salesLines.where().equalTo("item.id", item!!.id).findAll()
        if (salesLines.size == 0) {
            binding.layoutAddedToBasket.visibility = View.GONE
            return
        }
        binding.layoutAddedToBasket.visibility = View.VISIBLE
        val adapter = SalesLineForItemAdapter(salesLines, realm!!, this) { salesLine: SalesLine ->
            val intent = Intent(this, NewSalesLineDetailActivity::class.java)
            intent.putExtra("SalesLineId", salesLine.id)
            startActivity(intent)
        }
        binding.rvSalesLine.layoutManager = LinearLayoutManager(this)
        binding.rvSalesLine.adapter = adapter
    }

    /**
     * Hands the item and this activity to PreOrderCampaignTransaction; does nothing when item is
     * null.
     */
    private fun preparePreOrderCampaign() {
        item?.let {
            realm.executeTransaction(PreOrderCampaignTransaction(it, this))
        }
    }


    /**
     * Builds one tab per unit with its UnitOfMeasure as the tag. The base unit shows its name
     * only. The sales unit shows its quantityPer in base units. Any other unit shows its size in
     * sales units when it divides evenly, e.g. quantityPer 120 over a sales quantityPer of 12
     * shows 10, else its raw quantityPer.
     */
    private fun prepareTabLayout(unitOfMeasures: RealmList<UnitOfMeasure>, unitOfMeasureCode: String?) {
        item?.let {
            for (unitOfMeasure in unitOfMeasures) {
                val tab = tabLayout.newTab()

                if (unitOfMeasure.code == it.objBaseUnitOfMeasure?.code) {
                    tab.setText(unitOfMeasure.name!!.trimIndent())
                } else if (it.salesUnitOfMeasure?.code.equals(unitOfMeasure.code)) {
                    // trimIndent drops the trailing blank line, so the label ends at the closing
                    // parenthesis.
                    tab.setText(("${unitOfMeasure.name}" +
                            "(${AppUtils.formatQuantity(unitOfMeasure.quantityPer)} ${it.baseUnitOfMeasure})\n")
                            .trimIndent()
                    )
                } else {
                    (unitOfMeasure.quantityPer % it.salesUnitOfMeasure!!.quantityPer == 0.0).let { condition ->
                        if (condition) {
                            tab.setText("${unitOfMeasure.name}(${AppUtils.formatQuantity(unitOfMeasure.quantityPer / it.salesUnitOfMeasure!!.quantityPer)} ${it.salesUnitOfMeasure?.code})\n".trimIndent())
                        } else {
                            tab.setText("${unitOfMeasure.name}(${AppUtils.formatQuantity(unitOfMeasure.quantityPer)} ${it.salesUnitOfMeasure?.code})\n".trimIndent())
                        }
                    }
                }

                tab.setTag(unitOfMeasure)
                tabLayout.addTab(tab)

                // The tab with the requested code is selected and becomes selectedUnitOfMeasure.
                // If no code matches, the first tab, which TabLayout selects when it is added,
                // stays selected through the listener.
                if (unitOfMeasure.code == unitOfMeasureCode) {
                    selectedUnitOfMeasure = unitOfMeasure
                    tab.select()
                }
            }
        }

        // Scrollable mode keeps long labels readable when there are many units.
        tabLayout.tabGravity = TabLayout.GRAVITY_CENTER
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
    }

    /**
     * Resets the quantity to 1, or to the "count" extra, then loads the unit's list price into the
     * price fields with 0 percent. The base price is the unit price divided by quantityPer, e.g.
     * 24.00 over 12 gives 2.00. Its parameter is the same object the tab listener has just stored
     * in selectedUnitOfMeasure.
     */
    @SuppressLint("SetTextI18n")
    fun selectUnitOfMeasure(selectedUnitOfMeasure: UnitOfMeasure) {
        findViewById<EditText>(ViewIds.edtBasketCount).setText(("1"))
        if (count != null && count != "") {
            findViewById<EditText>(ViewIds.edtBasketCount).setText(("${AppUtils.formatQuantity(count!!.toDouble())}"))
        }
        binding.viewItemPrice.tvSelectedPriceTitle.text = selectedUnitOfMeasure.name
        customPriceForSelectedUnit = selectedUnitOfMeasure.price
        val tlPrice = customPriceForSelectedUnit / selectedUnitOfMeasure.quantityPer
        binding.viewItemPrice.edtCustomPriceBase.setText(AppUtils.formatPriceValue(tlPrice))
        binding.viewItemPrice.edtSelectedUnitCustomPrice.setText(AppUtils.formatPriceValue(customPriceForSelectedUnit))
        binding.viewItemPrice.edtPercentage.setText("0")
        binding.viewItemPrice.tvBase.text = AppUtils.formatPrice(customPriceForSelectedUnit / selectedUnitOfMeasure.quantityPer)
        binding.viewItemPrice.tvTotalPrice.text = AppUtils.formatPrice(selectedUnitOfMeasure.price)
        // A list price of -99.0 hides the price block and the add row, shows the message and
        // closes the keyboard; any other price restores them.
        if (selectedUnitOfMeasure.price == -99.0) {
            binding.viewItemPrice.viewItemPriceLayout.visibility = View.GONE
            binding.viewItemPrice.message.visibility = View.VISIBLE
            binding.layoutAdd.visibility = View.GONE
            KeyboardUtils.hideKeyboardFor(this, binding.edtBasketCount)
        } else {
            binding.viewItemPrice.message.visibility = View.GONE
            binding.viewItemPrice.viewItemPriceLayout.visibility = View.VISIBLE
            binding.layoutAdd.visibility = View.VISIBLE
        }
        checkForDeposit()
    }

    /**
     * Lists only the deposit references whose unit code equals the selected unit's code. No match
     * hides the deposit section, and so does an item without hasDeposit.
     */
    private fun checkForDeposit() {
        item?.let { item ->
            if (item.hasDeposit) {
                val allDepositItems = realm.where(DepositReference::class.java).equalTo("itemId", item.id).findAll()
                val itemDeposits: ArrayList<DepositReference> =
                        allDepositItems.filterTo(ArrayList()) { selectedUnitOfMeasure!!.code == it.unitOfMeasureCode }
                if (itemDeposits.isEmpty()) binding.viewItemInfo.layoutDeposits.visibility = View.GONE
                else {
                    binding.viewItemInfo.layoutDeposits.visibility = View.VISIBLE
                    val depositAdapter = ItemDepositAdapter(itemDeposits)
                    binding.viewItemInfo.rvItemDeposits.apply {
                        layoutManager = LinearLayoutManager(this@NewItemDetailActivity)
                        adapter = depositAdapter
                    }
                }

            } else findViewById<LinearLayout>(ViewIds.layoutDeposits).visibility = View.GONE
        }
    }

    /**
     * Starts hidden and stays hidden when showLastPricesOnItemCard is off. Type 1 shows stored
     * prices; types 2 and 3 request "customers/{customerId}/lastprices/{itemId}" and the listener stores
     * the rows and shows them; other types show nothing.
     */
    private fun arrangeLastPrices() {

        binding.layoutLastPrices.visibility = View.GONE
        if (!AppUtils.getAppSetting().showLastPricesOnItemCard) return
        when (AppUtils.getAppSetting().itemLastPriceType) {
            1 -> setLastPricesToView()
            2, 3 -> {
                val url = "customers/${AppUtils.getSelectedCustomer().id}/lastprices/${item!!.id}"
                ConnectionManager.getRequest(url, lastPriceResponseListener, conSessionErrorListener)
            }
        }
    }

    /**
     * Filters stored last prices by item and selected customer; an empty result leaves the section
     * as it was.
     */
    private fun setLastPricesToView() {
        val prices = realm.where(LastPrice::class.java).equalTo("itemId", item!!.id).equalTo("customerId", AppUtils.getSelectedCustomer().id).findAll()
        if (prices.size == 0) return

        binding.layoutLastPrices.visibility = View.VISIBLE
        val adapter = LastPricesAdapter(prices)
        binding.rvLastPrices.layoutManager = LinearLayoutManager(this)
        binding.rvLastPrices.adapter = adapter
    }

    /**
     * Only for salespeople with price adjustment allowed. During onCreate no change flag is set
     * yet, so seeding the three fields recomputes nothing. basketCountChanged then marks the unit
     * price as driver, and its write recomputes the base price and percentage.
     */
    private fun arrangeForSalesperson() {
        if (AppUtils.isSalesPerson() && AppUtils.getAppSetting().allowPriceAdjustment) {
            binding.viewItemPrice.tvCustomPriceBaseUnitOfMeasureTitle.text = item!!.objBaseUnitOfMeasure.name
            binding.viewItemPrice.tvSelectedPriceTitle.text = selectedUnitOfMeasure!!.name

            addTextChangeWatcher(binding.viewItemPrice.edtCustomPriceBase)
            addTextChangeWatcher(binding.viewItemPrice.edtSelectedUnitCustomPrice)
            addTextChangeWatcher(binding.viewItemPrice.edtPercentage)

            addTouchListenerForEditText(binding.viewItemPrice.edtCustomPriceBase)
            addTouchListenerForEditText(binding.viewItemPrice.edtSelectedUnitCustomPrice)
            addTouchListenerForEditText(binding.viewItemPrice.edtPercentage)

            binding.viewItemPrice.edtCustomPriceBase.setText(AppUtils.formatPriceValue(item!!.objBaseUnitOfMeasure.price))
            binding.viewItemPrice.edtSelectedUnitCustomPrice.setText(AppUtils.formatPriceValue(selectedUnitOfMeasure!!.price))
            binding.viewItemPrice.edtPercentage.setText("0")

            basketCountChanged()
        }
    }

    private fun basketCountChanged() {

        var unitPriceBase: Double?

        val s = binding.edtBasketCount.text.toString()

        if (s != "") {
            try {
                unitPriceBase = s.replace(",", ".").toDouble()
            } catch (ex: Exception) {
                return
            }

            isPercentageChanging = false
            isBasePriceChanging = false
            val price =
                item!!.getActualPrice(selectedUnitOfMeasure, unitPriceBase, AppUtils.getSelectedCustomer().priceGroup)
            isSelectedUnitPriceChanging = true
            (binding.viewItemPrice.edtSelectedUnitCustomPrice.setText(AppUtils.formatPriceValue(price)))
        }
    }

    fun setCustomPriceForUnits(
        charSequence: CharSequence, callerEdt: Int, salesLineUnitOfMeasure: UnitOfMeasure? = null
    ) {

        var txt = charSequence.toString().trim { it <= ' ' }

        var price: Double
        var discount: Double
        var discountRate: Double
        if (txt == "") {

            txt = "0"
        }

        try {
            price = txt.toDouble()

        } catch (e: Exception) {
            try {
                price = numberFormat.parse(txt).toDouble()
            } catch (e2: Exception) {
                return
            }
        }

        // Base price typed: unit price = quantityPer * base, e.g. 12 * 2.5 = 30.00. The discount
        // rate is WHFormatter.diff of list and new unit price as a percentage of the list price.
        if (isBasePriceChanging && !isSelectedUnitPriceChanging && !isPercentageChanging) {
            if (callerEdt == R.id.edtCustomPriceBase) {
                val uom = selectedUnitOfMeasure
                customPriceForSelectedUnit = uom!!.quantityPer * price
                val diff = WHFormatter.diff(uom.price, customPriceForSelectedUnit)
                discountRate = diff * 100 / uom.price
                binding.viewItemPrice.edtSelectedUnitCustomPrice.setText(AppUtils.formatPriceValue(customPriceForSelectedUnit))
                binding.viewItemPrice.edtPercentage.setText(AppUtils.formatPriceValue(discountRate))
            }
        } else if (isSelectedUnitPriceChanging && !isBasePriceChanging && !isPercentageChanging) {
            if (callerEdt == R.id.edtSelectedUnitCustomPrice) {
                customPriceForSelectedUnit = price
                val uom = selectedUnitOfMeasure
                val diff = WHFormatter.diff(uom!!.price, customPriceForSelectedUnit)
                discountRate = diff * 100 / uom.price
                val tlPrice = price / uom.quantityPer
                binding.viewItemPrice.edtCustomPriceBase.setText(AppUtils.formatPriceValue(tlPrice))
                binding.viewItemPrice.edtPercentage.setText(AppUtils.formatPriceValue(discountRate))
            }
        } else if (!isSelectedUnitPriceChanging && !isBasePriceChanging && isPercentageChanging) {
            if (callerEdt == R.id.edtPercentage) {
                discount = selectedUnitOfMeasure!!.price
                discount = WHFormatter.setDigits(discount, 3)

                var diff = discount - discount * price / 100
                customPriceForSelectedUnit = diff
                val tlPrice = diff / selectedUnitOfMeasure!!.quantityPer
                binding.viewItemPrice.edtSelectedUnitCustomPrice.setText(AppUtils.formatPriceValue(diff))
                binding.viewItemPrice.edtCustomPriceBase.setText(AppUtils.formatPriceValue(tlPrice))
            }
        }
    }

    /**
     * Applies a price handed over by the price-group screen. The unit price is marked as driver
     * before it is written, so base price and percentage follow. When the minimum is not zero and
     * the quantity is at or below it, the quantity is set to the minimum, e.g. minimum 5 and
     * quantity 1 give 5.
     */
    private fun arrangeForChangedPrice(price: Double, minimumQuantity: Int) {
        isSelectedUnitPriceChanging = true
        binding.viewItemPrice.tvCustomPriceBaseUnitOfMeasureTitle.text = item!!.objBaseUnitOfMeasure.name

        binding.viewItemPrice.tvSelectedPriceTitle.text = selectedUnitOfMeasure!!.name
        val count = findViewById<EditText>(ViewIds.edtBasketCount).text.toString().replace(",", ".").toDoubleOrNull() ?: 0.0

        addTextChangeWatcher(binding.viewItemPrice.edtCustomPriceBase)
        addTextChangeWatcher(binding.viewItemPrice.edtSelectedUnitCustomPrice)
        addTextChangeWatcher(binding.viewItemPrice.edtPercentage)

        if (minimumQuantity != 0 && count <= minimumQuantity) {
            findViewById<EditText>(ViewIds.edtBasketCount).setText(minimumQuantity.toString())
        }

        binding.viewItemPrice.edtSelectedUnitCustomPrice.setText(AppUtils.formatPriceValue(price))
    }

    /**
     * Forwards every text change of f, with f's id as the caller, to setCustomPriceForUnits; g is
     * passed on as salesLineUnitOfMeasure.
     */
    private fun addTextChangeWatcher(f: EditText, g: UnitOfMeasure? = null) {
        f.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                setCustomPriceForUnits(s, f.id, g)
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    /**
     * Touching a price field makes it the only driver. Returning false lets the EditText still
     * handle the touch for focus and cursor.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun addTouchListenerForEditText(f: EditText) {
        f.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                val txtCount = f.id
                when (txtCount) {
                    binding.viewItemPrice.edtSelectedUnitCustomPrice.id -> {
                        isSelectedUnitPriceChanging = true
                        isPercentageChanging = false
                        isBasePriceChanging = false
                        isBasketCountChanging = false
                    }
                    binding.viewItemPrice.edtCustomPriceBase.id -> {
                        isSelectedUnitPriceChanging = false
                        isPercentageChanging = false
                        isBasePriceChanging = true
                        isBasketCountChanging = false
                    }
                    binding.viewItemPrice.edtPercentage.id -> {
                        isSelectedUnitPriceChanging = false
                        isPercentageChanging = true
                        isBasePriceChanging = false
                        isBasketCountChanging = false
                    }
                }
                KeyboardUtils.showSoftInputDelayed(f.context, f)
                return false
            }
        })
    }


    /**
     * For each unit, keeps minimum-quantity prices that apply to this customer: type 1 with the
     * customer id, type 2 with the customer's price group, or any type 3. A unit with matches
     * appends its own inflated list to layoutMinPrices; a unit without matches sets that layout to
     * GONE.
     */
    private fun arrangeBuyMorePrices() {
        if (item == null) return
        if (item!!.itemUnitOfMeasures != null && item!!.itemUnitOfMeasures.size > 0) {
            for (unitOfMeasure in item!!.itemUnitOfMeasures) {
                val prices = unitOfMeasure.minimumQuantityPrices.where().beginGroup().equalTo("type", 1).and()
                    .equalTo("code", AppUtils.getSelectedCustomer().id).endGroup().or().beginGroup().equalTo("type", 2).and()
                    .equalTo("code", AppUtils.getSelectedCustomer().priceGroup).endGroup().or()
                    .equalTo("type", 3).findAll()

                val hasValue: Boolean = !(prices == null || prices.isEmpty())
                if (hasValue) {
                    val v = LayoutInflater.from(this).inflate(R.layout.listitem_recyclerview, null)
                    val recycler: RecyclerView = v.findViewById(ViewIds.rView)
                    val adapter = ItemMinimumQuantityPrices(prices, unitOfMeasure)
                    recycler.layoutManager = LinearLayoutManager(this)
                    recycler.adapter = adapter
                    binding.viewItemInfo.layoutMinPrices.addView(v)
                }
            }
        } else binding.viewItemInfo.layoutMinPrices.visibility = View.GONE
    }

    /**
     * Posts to "items/{id}/likes" when isLiked is true, otherwise puts. On success the stored
     * Item's isLiked is flipped and the icon tint follows the new value; errors go to
     * ImageFavoriteErrorListener with the image view and the old state.
     */
    private fun changeItemIsLiked(imageView: AppCompatImageView, itemId: String, isLiked: Boolean) {
        val url = "items/$itemId/likes"

        val listener = Response.Listener<Any?> {
            realm.beginTransaction()
            val likedItem = realm.where(Item::class.java).equalTo("id", itemId).findFirst()
            if (likedItem != null) {
                likedItem.isLiked = !isLiked
                realm.copyToRealmOrUpdate(likedItem)
            }

            realm.commitTransaction()

            if (likedItem!!.isLiked)
                binding.viewItemInfo.imgItemLike.applyTint(ContextCompat.getColor(this, R.color.red))
            else
                binding.viewItemInfo.imgItemLike.applyTint(ContextCompat.getColor(this, R.color.onSurfaceLowEmphasis))
        }

        val errorListener = ImageFavoriteErrorListener(imageView, isLiked)
        if (isLiked) ConnectionManager.postRequest(url, null, listener, errorListener)
        else ConnectionManager.putRequest(url, null, listener, errorListener)
    }

    /**
     * Swaps the icon to the opposite state at once, then sends the request with the state as it
     * was before the tap.
     */
    private fun clickLikeChangeItemLikeStatus() {
        item?.let {
            binding.viewItemInfo.imgItemLike.setImageDrawable(
                binding.viewItemInfo.imgItemLike.resources.getDrawable(
                    if (it.isLiked) R.drawable.ic_favorite_border else R.drawable.ic_favorite
                )
            )
            changeItemIsLiked(binding.viewItemInfo.imgItemLike, item!!.id, item!!.isLiked)
        }
    }

    /**
     * Reads values another screen left in LibraryGlobals. They are applied only when the
     * selected-unit price and minimum are present, neither price is zero and the code is
     * non-empty. The tab whose unit code equals PRICE_GROUP_CODE is selected, the price and
     * minimum are applied, and all four keys are reset so the hand-off is used once.
     */
    private fun checkChangingPrice() {
        val priceGroupCode: String? = LibraryGlobals.findInstance()?.getString("PRICE_GROUP_CODE", "")
        val oldPriceItemDetail: Double? = LibraryGlobals.findInstance()?.getDouble("BASE_UNIT_OF_MEASURE_PRICE")
        val newPriceItemDetail: Double? =  LibraryGlobals.findInstance()?.getDouble("SELECTED_UNIT_OF_MEASURE_PRICE")
        val minQuantity = LibraryGlobals.findInstance()?.getInt("MINIMUM_QUANTITY", 0)

        if (newPriceItemDetail != null && minQuantity != null && oldPriceItemDetail != 0.0 && newPriceItemDetail != 0.0 && priceGroupCode != ""
        ) {
            for (index in 0 until tabLayout.tabCount) {
                val tab = tabLayout.getTabAt(index)
                val unitOfMeasure = tab!!.tag as UnitOfMeasure?
                if (unitOfMeasure!!.code == priceGroupCode) {
                    tabLayout.getTabAt(index)!!.select()
                }
            }
            arrangeForChangedPrice(newPriceItemDetail, minQuantity)

            LibraryGlobals.findInstance()?.putString("PRICE_GROUP_CODE", "")
            LibraryGlobals.findInstance()?.putDouble("BASE_UNIT_OF_MEASURE_PRICE", 0.0)
            LibraryGlobals.findInstance()?.putDouble("SELECTED_UNIT_OF_MEASURE_PRICE", 0.0)
            LibraryGlobals.findInstance()?.putInt("MINIMUM_QUANTITY", 0)
        }
    }

    /**
     * Maps true to VISIBLE and false to GONE, so a hidden view takes no layout space.
     */
    private fun viewSetVisibility(state: Boolean, view: View) {
        if (state) view.visibility = View.VISIBLE
        else view.visibility = View.GONE
    }

    //region Events
    override fun onClick(v: View?) {
        // Ids are read from the binding on each call and compared with the clicked view's id; a
        // null view matches nothing.
        val id = v?.id

        val imgItemLike = binding.viewItemInfo.imgItemLike.id
        val moreDescriptionId = binding.viewItemInfo.layoutSeeMore.id
        val showPriceGroupPricesImageId = binding.btnShowPriceGroupPrices.id
        val addButton = binding.btnAdd.id

        when (id) {
            imgItemLike -> clickLikeChangeItemLikeStatus()
            // Toggles the extra detail block and switches the label between the translated "More"
            // and "Less".
            moreDescriptionId -> {
                if (binding.viewItemInfo.layoutItemDetailMore.visibility == View.VISIBLE) {
                    binding.viewItemInfo.layoutItemDetailMore.visibility = View.GONE
                    binding.viewItemInfo.tvMore.text = (TranslationManager.translate("More"))
                } else {
                    binding.viewItemInfo.layoutItemDetailMore.visibility = View.VISIBLE
                    binding.viewItemInfo.tvMore.text = (TranslationManager.translate("Less"))
                }
            }
            showPriceGroupPricesImageId -> {
                AppAnalyticsTracker.trackAction(
                    "btnShowPriceGroupPricesPressed",
                    pageName
                )
                val intent = Intent(this, NewItemPriceGroupPricesActivity::class.java)
                val bundle = Bundle()
                bundle.putString("ItemID", "" + item!!.id)
                intent.putExtras(bundle)
                startActivity(intent)
                // Clears all change flags before the price-group screen opens;
                // arrangeForChangedPrice sets the unit-price flag again when a price comes back.
                isPercentageChanging = false
                isBasePriceChanging = false
                isSelectedUnitPriceChanging = false
                isBasketCountChanging = false
            }
            addButton -> {

                addItemToBasket("")
            }
        }
    }
    //endregion

    fun clickZoomImage(view: View?) {
        // The (View) signature fits an XML onClick handler. Opens ImageViewerActivity with the
        // item's visual path and does nothing when the item has no visual.
        if (item!!.visual == null) return
        val intent = Intent(this, ImageViewerActivity::class.java)
        intent.putExtra("itemVisualPath", item!!.visual)
        findViewById<EditText>(ViewIds.edtBasketCount).clearFocus()

        startActivity(intent)
    }

    /**
     * Input of 8 or more characters is taken as another item's barcode: with autoSwitchItemViews
     * this screen closes at once, otherwise after a Yes in the confirm dialog. Shorter input is
     * rebroadcast to this activity's receiver: text with a tab becomes TAB, anything else becomes
     * ADD_TO_BASKET with the text as "count", e.g. "2.5".
     */
    override fun onBarcodeResult(barcode: String, fromCamera: Boolean) {
        if (barcode!!.length >= 8) {
            if (AppUtils.getUser().autoSwitchItemViews) {
                finish()
                BarcodeHandler.handleBarcode(this, barcode)
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(TranslationManager.translate("AreYouSureToSwitchBetweenItems"))
                builder.setPositiveButton(
                    TranslationManager.translate("Yes")
                ) { dialog: DialogInterface?, which: Int ->
                    finish()
                    // handleBarcode gets the application context, which outlives this finishing
                    // activity.
                    BarcodeHandler.handleBarcode(applicationContext, barcode)
                }
                builder.setNegativeButton(TranslationManager.translate("No"), null)
                builder.setCancelable(true)
                builder.show()
            }
        } else {
            val changeAction: String
            val intent = Intent()
            if (barcode.contains("\t")) {
                changeAction = "TAB"
            } else {
                changeAction = "ADD_TO_BASKET"
                intent.putExtra("count", barcode)
            }
            intent.action = changeAction
            // Sent through the application context, so onReceive handles the action like any other
            // broadcast.
            EdafApplication.getInstance().sendBroadcast(intent)
        }
    }

}
