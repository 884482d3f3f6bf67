/*
 * Lists an item's unit-of-measure price tiers and records the tier the user picks. onCreate reads
 * the item id from the intent extras and loads the item from Realm. It then groups each qualifying
 * unit's usable prices into a PricesListWithMeasureCode for NewItemPriceGroupAdapter. The
 * companion function stores the selection in LibraryGlobals under fixed keys.
 */
package com.aldatix.item.activity

import android.os.Bundle
import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.LinearLayoutManager
import com.aldatix.base.BaseActivity
import com.aldatix.customprice.ItemPriceGroupPricesBinding
import com.aldatix.globals.LibraryGlobals
import com.aldatix.item.adapter.NewItemPriceGroupAdapter
import com.aldatix.main.utils.AppAnalyticsTracker
import com.aldatix.models.Item
import com.aldatix.models.Prices
import com.aldatix.models.PricesListWithMeasureCode
import com.aldatix.models.UnitOfMeasure

class NewItemPriceGroupPricesActivity : BaseActivity() {

    /**
     * Because finish() does not end onCreate, the lookup below still runs with whatever this holds
     * when no extras arrive.
     */
    private var itemId: String = ""
    private lateinit var binding: ItemPriceGroupPricesBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ItemPriceGroupPricesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val priceGroupListView: ListView = binding.priceGroupListView
        priceGroupListView.visibility = View.GONE

        val extras = intent.extras
        if (extras != null) {
            // If the key is absent, getString returns null and toString() turns it into the text
            // "null" rather than throwing.
            itemId = extras.getString("ItemID").toString()
        } else {
            finish()
        }

        val item = Item.getItemQuery(realm, itemId , false).findFirst()

        val unitOfMeasures = ArrayList<UnitOfMeasure>()
        val priceList = ArrayList<PricesListWithMeasureCode>()
        if (item != null) {
            // A unit is kept if any of its regular prices, or any of its minimum-quantity prices,
            // has type 2 or 3.
            val unitOfMeasuresWithPrices =
                item.itemUnitOfMeasures.where().beginGroup().equalTo("prices.type", 2).or()
                    .equalTo("prices.type", 3).endGroup().or().beginGroup()
                    .equalTo("minimumQuantityPrices.type", 2).or()
                    .equalTo("minimumQuantityPrices.type", 3).endGroup().findAll()

            for (i in unitOfMeasuresWithPrices.indices) {

                // The base unit is only listed when it is also the sales unit
                if (unitOfMeasuresWithPrices[i]?.code != item.objBaseUnitOfMeasure.code || item.objBaseUnitOfMeasure.code == item.objSalesunitOfMeasure.code) {
                // For example, with base unit ST and sales unit KRT, ST is skipped; if both are
                // ST, it is kept.
                val priceIncludingVAT = ArrayList<com.aldatix.models.Prices>()

                for (j in unitOfMeasuresWithPrices[i]?.prices!!.indices) {
                    val itemPrice = unitOfMeasuresWithPrices[i]?.prices!![j]

                    // Only entries priced -99.0 are dropped; every other price of the unit is
                    // kept, whatever its type.
                    if (itemPrice != null && itemPrice.price != -99.0) {
                        priceIncludingVAT.add(itemPrice)
                    }
                }

                // Minimum-quantity prices are appended after the regular ones, so the adapter
                // receives them in that order.
                for (j in unitOfMeasuresWithPrices[i]?.minimumQuantityPrices!!.indices) {
                    val itemPrice = unitOfMeasuresWithPrices[i]?.minimumQuantityPrices!![j]

                    if (itemPrice != null && itemPrice.price != -99.0) {
                        priceIncludingVAT.add(itemPrice)
                    }
                }

                // A unit whose entries were all dropped gets no row.
                if (priceIncludingVAT.isNotEmpty()) {
                    priceList.add(unitOfMeasuresWithPrices[i]?.let {
                        PricesListWithMeasureCode(priceIncludingVAT,
                            it
                        )
                    }!!)
                    unitOfMeasuresWithPrices[i]?.let { unitOfMeasures.add(it) }
                }
            }
            }

            val adapter = NewItemPriceGroupAdapter(
                priceList,
                this,
                item.objBaseUnitOfMeasure.name
            )
            binding.priceGroupRecyclerView.layoutManager = LinearLayoutManager(this)
            binding.priceGroupRecyclerView.adapter = adapter
        }

        binding.backImage.setOnClickListener {
            onBackPressed()
        }
    }

    companion object {
        @JvmStatic
        fun onBackPressedWithParameter(basePrice :Double, price: Double, requiredQty : Double, unitOfMeasureCode: String){
            LibraryGlobals.findInstance()?.putString("PRICE_GROUP_CODE", "" + unitOfMeasureCode)
            LibraryGlobals.findInstance()?.putDouble("BASE_UNIT_OF_MEASURE_PRICE", basePrice)
            LibraryGlobals.findInstance()?.putDouble("SELECTED_UNIT_OF_MEASURE_PRICE", price)
            // The quantity is truncated toward zero, so 2.7 is stored as 2.
            LibraryGlobals.findInstance()?.putInt("MINIMUM_QUANTITY", requiredQty.toInt())


            AppAnalyticsTracker.trackAction("priceGroupPricesSelected","ItemPriceGroupPricesActivity")
        }
    }


}
