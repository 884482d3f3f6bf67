/*
 * Shows a diagnostic screen that reads the local Realm database through the inherited realm handle
 * and lists what it holds. onCreate counts the rows of each model type into counts. It then adds
 * to the inflated binding's layouts one styled text view per count, one per sync status record,
 * and a title and details pair per maintenance operation record. Timestamps stored in seconds go
 * through getDateByFormat before display, and a button opens ArchivedOrdersActivity.
 */
package com.aldatix.debug

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import com.baktat.blgstuttgart.R
import com.aldatix.base.BaseActivity
import com.aldatix.customprice.DebugBinding
import com.aldatix.models.Address
import com.aldatix.models.Brand
import com.aldatix.models.Campaign
import com.aldatix.models.Category
import com.aldatix.models.CrossReference
import com.aldatix.models.Customer
import com.aldatix.models.DBMaintenanceOperationStatus
import com.aldatix.models.DepositReference
import com.aldatix.models.Item
import com.aldatix.models.LastPrice
import com.aldatix.models.PreOrderCampaignHeader
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.Prices
import com.aldatix.models.SalesHeader
import com.aldatix.models.SalesLine
import com.aldatix.models.SyncStatus
import com.aldatix.models.UnitOfMeasure
import com.aldatix.models.Visual
import com.aldatix.models.VisibilityGroup
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

class DebugActivity : BaseActivity() {
    /**
     * Keys are the labels shown on screen and values are the row counts. Because this is a
     * HashMap, the display loop walks entries in hash order, not in the order they are put in
     * below.
     */
    val counts = HashMap<String, Int>()
    private lateinit var binding: DebugBinding

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must be inflated and set as content before any addView call below, since
        // those calls add into its layouts.
        binding = DebugBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Each findAll() builds a result over the whole table only to read its size; an empty
        // table gives 0 and still gets its own line.
        counts["Item Count"] = realm.where(Item::class.java).findAll().size
        counts["Last Prices Count"] = realm.where(LastPrice::class.java).findAll().size
        counts["Price Count"] = realm.where(Prices::class.java).findAll().size
        counts["Customer Count"] = realm.where(Customer::class.java).findAll().size
        counts["Category Count"] = realm.where(Category::class.java).findAll().size
        counts["Visibility Group"] = realm.where(VisibilityGroup::class.java).findAll().size
        counts["Brand Count"] = realm.where(Brand::class.java).findAll().size
        counts["Campaign Count"] = realm.where(Campaign::class.java).findAll().size
        counts["Cross References Count"] = realm.where(CrossReference::class.java).findAll().size
        counts["Deposit Reference Count"] = realm.where(DepositReference::class.java).findAll().size
        counts["Pre order campaign Header Count"] =
            realm.where(PreOrderCampaignHeader::class.java).findAll().size
        counts["Pre order campaign Line Count"] =
            realm.where(PreOrderCampaignLine::class.java).findAll().size
        counts["Sales Header Count"] = realm.where(SalesHeader::class.java).findAll().size
        counts["Sales Line Count"] = realm.where(SalesLine::class.java).findAll().size
        counts["Unit of Measure Count"] = realm.where(UnitOfMeasure::class.java).findAll().size
        counts["Adress Count"] = realm.where(Address::class.java).findAll().size
        counts["Local Visual Count"] = realm.where(Visual::class.java).findAll().size

        for (entry in counts.entries) {
            val textView = AppCompatTextView(this)
            // The leading newline spaces the rows apart, so an entry reads, for example, "Brand
            // Count : 12".
            textView.text = "\n" + entry.key + " : " + entry.value
            textView.setTextAppearance(this, R.style.Caption)
            binding.dbObjectsLayout.addView(textView)
        }

        val textViewDate = AppCompatTextView(this)
        textViewDate.text = "\n\nSync Status"
        textViewDate.setTextAppearance(this, R.style.Title)
        binding.dbObjectsLayout.addView(textViewDate)

        // Adds one text block per stored sync status; with no records, only the heading above
        // appears.
        for (status in realm.where(SyncStatus::class.java).findAll()) {
            // Each result element is cast to SyncStatus before its fields are read.
            val syncStatus = status as SyncStatus
            val textView = AppCompatTextView(this)
            textView.text =
                ("\nSYNC ID : " + syncStatus.syncId + "\n-- COMPLETED : " + getDateByFormat(syncStatus.completedDate)
                        + "\n-- START : " + getDateByFormat(syncStatus.startDate)
                        + "\n-- PAGE : " + syncStatus.page
                        + " | LANG : " + syncStatus.language)
            binding.dbObjectsLayout.addView(textView)
            textView.setTextAppearance(this, R.style.Caption)
        }

        for (status in realm.where(DBMaintenanceOperationStatus::class.java).findAll()) {
            val operationStatus = status as DBMaintenanceOperationStatus
            val textViewStatus = AppCompatTextView(this)
            val textViewTitle = AppCompatTextView(this)

            // Id "1" gets the expired-orders title; every other id, whatever its value, is shown
            // as the orphan-cleanup operation.
            if (operationStatus.operationId == "1") {
                textViewTitle.text = "\nDelete Expired Orders"
            } else {
                textViewTitle.text = "\nDelete Orphan Childs"
            }
            binding.dbMaintenanceOperationsLayout.addView(textViewTitle)
            textViewTitle.setTextAppearance(this, R.style.Title)

            var text = ""
            // The message goes first only when it is not empty, so a blank message leaves the text
            // starting at the start-date line.
            if (operationStatus.message != "") {
                text += operationStatus.message
            }
            textViewStatus.text =
                (text + "\nStart Date : " + getDateByFormat(operationStatus.startDate)
                        + "\nEnd Date : " + getDateByFormat(operationStatus.endDate))
            binding.dbMaintenanceOperationsLayout.addView(textViewStatus)
            textViewStatus.setTextAppearance(this, R.style.Caption)
        }

        // The listener only starts ArchivedOrdersActivity and leaves this screen on the back
        // stack.
        binding.goArchivedOrdersButton.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    ArchivedOrdersActivity::class.java
                )
            )
        }
    }

    // dateTime is given in seconds
    private fun getDateByFormat(dateTime: Long): String {
        // Zero is treated as not set and shown as "0" instead of being formatted as the epoch.
        if (dateTime == 0L) return "0"

        // The pattern follows the device's default locale and time zone, and a new formatter is
        // created on each call.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        // Seconds are scaled to the milliseconds Date expects, so 90 becomes 90000.
        return dateFormat.format(Date(dateTime * 1000))
    }
}
