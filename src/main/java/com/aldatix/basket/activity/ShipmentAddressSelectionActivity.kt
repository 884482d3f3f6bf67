/*
 * Lets the user choose where the current basket's order ships and hands that choice back to the
 * launching screen. startFor opens it with request code 8 and a mode in the "which" extra.
 * onCreate reads the mode, prepareUI binds the list and the save button, and prepareRecyclerView
 * builds the address rows and preselects one. Saving returns the chosen address code together with
 * the unchanged mode.
 */
package com.aldatix.basket.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baktat.blgstuttgart.R
import com.aldatix.base.BaseActivity
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Address
import com.aldatix.models.Customer
import com.aldatix.models.SalesHeader
import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter
import com.google.android.material.button.MaterialButton

class ShipmentAddressSelectionActivity : BaseActivity() {

    companion object {
        /**
         * Mode values are only echoed back in the "which" result extra, so the caller can tell
         * sending from parking.
         */
        const val ForSendingOrder = 0
        const val ForParkingOrder = 1
        @JvmStatic
        fun startFor(which: Int, activity: Activity) {
            val intent = Intent(activity, ShipmentAddressSelectionActivity::class.java)
            intent.putExtra("which", which)
            // The caller's onActivityResult must check for request code 8 to recognise this
            // result.
            activity.startActivityForResult(intent,8)
        }
    }

    var presentedFor = 0
    lateinit var addressListAdapter: RecyclerViewSelectionAdapter
    lateinit var addressListView: RecyclerView
    lateinit var saveButton: MaterialButton

    override fun clickBack(view: View) {
        finish()
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_template_for_selections)
        // A missing extra falls back to ForSendingOrder.
        presentedFor = intent.getIntExtra("which", ForSendingOrder)

        // prepareUI must run first, because prepareRecyclerView uses addressListView, which
        // prepareUI assigns.
        prepareUI()
        prepareRecyclerView()
    }

    /**
     * Fixed layout: index 0 is the address header and index 1 is the customer's own address row.
     * Ship-to rows follow, so prepareRecyclerView can rely on index 1.
     */
    private fun prepareAdapterDataSet(salesHeader: SalesHeader): List<RecyclerViewSelectionAdapter.SectionItem> {
        val customer = Customer.getCustomer(realm, salesHeader.customerId)
        val sectionItems = arrayListOf<RecyclerViewSelectionAdapter.SectionItem>()
        sectionItems += AddressSectionHeader()
        sectionItems +=
            object : RecyclerViewSelectionAdapter.SectionData {
                override fun getTitle(): String {
                    // Address, post code and city are joined with single spaces, e.g. "Main St 1",
                    // "70173", "Stuttgart" gives "Main St 1 70173 Stuttgart".
                    return String.format("%s %s %s",customer!!.address,customer!!.postCode,customer!!.city)
                }

                override fun getOverLine(): String {
                    return "-"
                }
            }

        // The ship-to header is added whenever the customer and the list exist, even if the list
        // is empty.
        customer?.shipToAdresses?.also { sectionItems += ShipmentAddressSectionHeader();sectionItems.addAll(it) }
        return sectionItems
    }


    fun prepareRecyclerView() {
        val salesHeader = BasketManager.salesHeader
        addressListView.layoutManager = LinearLayoutManager(this)
        val sectionItems = prepareAdapterDataSet(salesHeader)

        // Preselect the ship-to address matching the sales header, else the customer's own address row
        @Suppress("LiftReturnOrAssignment")
        val selectedAddress: RecyclerViewSelectionAdapter.SectionData? =
            sectionItems.find { it is Address && it.code == (salesHeader.shipToAddressCode ?: "") } as? RecyclerViewSelectionAdapter.SectionData ?: sectionItems[1] as? RecyclerViewSelectionAdapter.SectionData

        // With shipToAddressCode "B2", the Address coded "B2" starts selected. With no match, the
        // customer's own row at index 1 does.
        addressListAdapter = RecyclerViewSelectionAdapter(sectionItems,selectedAddress)
        addressListView.adapter = addressListAdapter
        // onCreate calls this once, so only one divider decoration is added.
        addressListView.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
    }

    fun prepareUI() {
        addressListView = findViewById(R.id.recyclerView)
        saveButton = findViewById(R.id.saveButton)
        saveButton.text = TranslationManager.translate("Save")
        saveButton.isAllCaps = false
        saveButton.setOnClickListener {
            val result = Intent()
            // The customer's own address row is not an Address, so choosing it sends a null
            // addressCode.
            val selectedAddress = addressListAdapter.selectedRowData as? Address
            result.putExtra("addressCode",selectedAddress?.code)
            result.putExtra("which",presentedFor)
            // RESULT_OK is sent even with a null code, so the caller must treat null as the
            // customer's own address.
            setResult(Activity.RESULT_OK,result)
            finish()
        }
    }
}
