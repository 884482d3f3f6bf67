/*
 * Lists the archived sales headers of the selected customer for the current user, and lets the
 * user continue one of them. onCreate inflates the binding, sets this activity as the
 * ParkedOrdersAdapter delegate and then runs the query. When the adapter reports a tap,
 * onClickChangeParkState rejects missing or deleted customers. For an order that belongs to the
 * selected customer, it asks for confirmation when a block status is set. validateCustomer then
 * continues the order and closes the screen. If a salesperson has a different customer selected,
 * it first confirms through KotlinUtils and then starts customer selection.
 */
package com.aldatix.debug

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.Toast
import com.aldatix.base.BaseActivity
import com.aldatix.customprice.ArchivedOrdersBinding
import com.aldatix.main.activity.CustomerSelectionActivity
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Customer
import com.aldatix.models.SalesHeader
import com.aldatix.order.ParkedOrdersAdapter
import com.aldatix.shared.utils.KotlinUtils
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.views.HeaderFilterLayout

class ArchivedOrdersActivity : BaseActivity(), ParkedOrdersAdapter.ChangeParkStateListener {
    private lateinit var adapter: ParkedOrdersAdapter
    lateinit var listHeaderLayout: HeaderFilterLayout
    lateinit var listView: ListView

    private lateinit var binding: ArchivedOrdersBinding

    private fun prepareParkedOrders() {
        // The query filters on archived status, the selected customer and the current user. The
        // header title shows the count of the results.
        val parkedOrders = realm.where(SalesHeader::class.java)
                .equalTo("status", SalesHeader.Status.OrderArchived.value)
                .equalTo("customerId", AppUtils.getSelectedCustomer().id)
                .equalTo("userId", AppUtils.getUser().id)
                .findAll()

        adapter.loadData(parkedOrders)
        listHeaderLayout.titleText = parkedOrders.size.toString() + " Archived Orders"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ArchivedOrdersBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adapter = ParkedOrdersAdapter(this, realm)

        listHeaderLayout = binding.headerFilterLayout
        // The header's action button is hidden on this screen.
        listHeaderLayout.actionButton.visibility = View.GONE
        listView = binding.listView

        adapter.delegate = this
        listView.adapter = adapter

        prepareParkedOrders()
    }

    private fun changeBasketParkStatus(salesHeader: SalesHeader) {
        // Every path that reopens an order passes through here.
        BasketManager.continueOrder(salesHeader)
    }

    private fun validateCustomer(salesHeader: SalesHeader) {
        // Only salespeople can have a selected customer that differs from the order's customer.
        // Other users continue the order directly.
        if (AppUtils.isSalesPerson()) {
            if (AppUtils.getSelectedCustomer()?.id?.contentEquals(salesHeader.customerId) == true) {
                changeBasketParkStatus(salesHeader)
                finish()
                Toast.makeText(this, "Success", Toast.LENGTH_LONG).show()
            } else {
                // An order with no customer id stops here and nothing happens.
                val customerId = salesHeader.customerId ?: return
                // The confirm callback continues the order first and then starts customer
                // selection for that customer. This activity is not finished on this path, and the
                // negative action is null.
                KotlinUtils.controlSelectedCustomer(this, realm, customerId, { dialogInterface: DialogInterface?, i: Int ->
                    changeBasketParkStatus(salesHeader)
                    CustomerSelectionActivity.startSelection(this, customerId)
                }, null)
            }
        } else {
            changeBasketParkStatus(salesHeader)
            finish()
            Toast.makeText(this, "Success", Toast.LENGTH_LONG).show()
        }
    }

    override fun onClickChangeParkState(salesHeader: SalesHeader?) {
        salesHeader?.let { header ->
            val customer = Customer.getCustomer(realm, header.customerId)
            // A missing or deleted customer only gets a message, and the order stays archived.
            if (customer == null || customer.isDeleted == true) {
                dialogManager.showMessage("", TranslationManager.translate("CustomerInactive"))
                return
            }

            // A null customer id is compared as an empty string.
            if (AppUtils.getSelectedCustomer()?.id?.contentEquals(header.customerId ?: "") == true) {
                var stopText: String? = null
                // Block status 1 and 2 each show a Yes/No warning before continuing. Any other
                // value continues without asking.
                if (customer.blockStatus == 1) {
                    stopText = TranslationManager.translate("CustomerIsBlockedToShipAreYouSure")
                } else if (customer.blockStatus == 2) {
                    stopText = TranslationManager.translate("CustomerIsBlockedToInvoiceAreYouSure")
                }

                if (stopText != null) {
                    AlertDialog.Builder(this)
                            .setTitle("")
                            .setMessage(stopText)
                            .setPositiveButton(TranslationManager.translate("Yes"), object : DialogInterface.OnClickListener {
                                override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                                    validateCustomer(header)
                                }
                            })
                            .setNegativeButton(TranslationManager.translate("No"), null)
                            .show()
                } else {
                    validateCustomer(header)
                }
            } else {
                // When the selected customer differs, the block warning is skipped and
                // validateCustomer handles the switch.
                validateCustomer(header)
            }
        }
    }

}
