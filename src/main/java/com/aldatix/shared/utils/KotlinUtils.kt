/*
 * Collects static helpers shared across the app, most working on an open Realm. It deletes
 * pre-order campaign lines that fall outside their order dates, and it recomputes the item flags
 * isCampaign and soldToCustomer from campaigns and last prices. It asks for confirmation before a
 * blocked customer is used, and it wipes session state on sign-out. It also fetches the list of
 * print jobs and downloads each PDF through one shared ApiRequest, which setApiRequest can
 * replace. The methods that delete rows or call setBoolean change managed objects, so the caller
 * must already have a write transaction open on the realm passed in.
 */
package com.aldatix.shared.utils

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Environment
import com.aldatix.managers.ApiRequest
import com.aldatix.managers.BasketManager
import com.aldatix.managers.ConnectionManager
import com.aldatix.managers.Location_Manager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Campaign
import com.aldatix.models.Customer
import com.aldatix.models.Item
import com.aldatix.models.LastPrice
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.PrintJob
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.realm.Realm
import io.realm.RealmResults
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar

class KotlinUtils {
    companion object {
        /**
         * Both fetchDocumentListToPrint and downloadDocumentList read this single instance, so
         * replacing it through setApiRequest sends later fetches and downloads through the new
         * request.
         */
        private var apiRequest: ApiRequest = ApiRequest()

        fun getApiRequest(): ApiRequest = apiRequest

        fun setApiRequest(apiRequest: ApiRequest) {
            this.apiRequest = apiRequest
        }

        @JvmStatic
        fun checkCampaignLineAccordingOrderDate(realm: Realm) {
            // Every pre-order campaign line is checked, and lines missing either date are kept
            // whatever their dates would be.
            val campaignLines = realm.where(PreOrderCampaignLine::class.java).findAll()
            campaignLines.forEach {
                if (it.orderDateStart != null && it.orderDateEnd != null) {
                    // Only the text before the first "T" is kept, so a value such as
                    // 2000-01-31T18:45:00 is compared as the bare day 2000-01-31 and its time of
                    // day is ignored.
                    val orderDateStartString = it.orderDateStart!!.split("T".toRegex()).toTypedArray()[0]
                    val orderDateEndString = it.orderDateEnd!!.split("T".toRegex()).toTypedArray()[0]
                    val sdf = SimpleDateFormat("yyyy-MM-dd")
                    // When a date cannot be parsed, the exception is swallowed and that line stays
                    // in the realm.
                    try {
                        val orderDateStart = sdf.parse(orderDateStartString)
                        val orderDateEnd = sdf.parse(orderDateEndString)
                        val now = sdf.parse(sdf.format(Calendar.getInstance().time))
                        // A line is deleted once today is past its end date or before its start
                        // date. Today is cut to midnight as well, so the end date itself still
                        // counts as valid.
                        if (now.after(orderDateEnd) || now.before(orderDateStart)) {
                            it.deleteFromRealm()
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }

        /**
         * Clears the access token both in preferences and in ConnectionManager, plus the stored
         * user, analytics, app setting and selected customer, and turns location tracking off. The
         * basket header is invalidated last, after all user state is gone.
         */
        @JvmStatic
        fun clearSessionData() {
            AppUtils.setPreference("accessToken", "")
            ConnectionManager.setAccessToken("")
            AppUtils.setPreference("user", "")
            AppUtils.clearUserAnalytics()
            AppUtils.setPreference("appSetting", "")
            AppUtils.user = null
            AppUtils.setSelectedCustomer(null)
            AppUtils.setAppSetting(null)
            Location_Manager.enabled = false

            System.gc()

            BasketManager.invalidateCurrentHeader()
        }

        /**
         * Rebuilds isCampaign from scratch: every item is reset to false first, so an item that
         * has left all campaigns loses the flag. Then each item linked from this customer's
         * campaigns, or from any pre-order campaign line, is set back to true. Campaigns or lines
         * whose item is not found are skipped.
         */
        @JvmStatic
        fun controlAndSetItemIsCampaignFlags(realm: Realm, customerId: String?) {
            val campaigns = getCampaignsForCustomer(realm, customerId)

            realm.where(Item::class.java).findAll().setBoolean("isCampaign", false)

            campaigns.forEach { it.getItem(realm)?.isCampaign = true }

            val preOrderCampaignLines = realm.where(PreOrderCampaignLine::class.java).findAll()

            preOrderCampaignLines.forEach { it.getItem(realm)?.isCampaign = true }
        }

        /**
         * Only the items passed in are touched. Each one is reset to false, then set to true when
         * its id appears as itemId in a LastPrice row for this customer. distinct keeps each item
         * id in the array once.
         */
        @JvmStatic
        fun controlAndSetItemSoldToCustomerFlag(realm: Realm, items: RealmResults<Item>, customerId: String) {
            items.setBoolean("soldToCustomer", false)

            val itemIds = realm.where(LastPrice::class.java)
                .equalTo("customerId", customerId)
                .distinct("itemId")
                .findAll()
                .map { it.itemId }
                .toTypedArray()

            val soldItems = items.where().`in`("id", itemIds).findAll()
            soldItems.setBoolean("soldToCustomer", true)
        }

        /**
         * If no customer has this id, neither completion runs. A blockStatus of 1 or 2 shows a
         * yes/no dialog with the matching warning, and any other status goes straight to the
         * positive completion.
         */
        @JvmStatic
        fun controlSelectedCustomer(
            context: Context,
            realm: Realm,
            selectedCustomerId: String,
            positiveCompletion: DialogInterface.OnClickListener,
            negativeCompletion: DialogInterface.OnClickListener?
        ) {
            val customer: Customer? = realm.where(Customer::class.java).equalTo("id", selectedCustomerId).findFirst()

            customer?.let {
                var message: String? = null

                when (it.blockStatus) {
                    1 -> {
                        message = TranslationManager.translate("CustomerIsBlockedToShipAreYouSure")
                    }
                    2 -> {
                        message = TranslationManager.translate("CustomerIsBlockedToInvoiceAreYouSure")
                    }
                }

                if (message != null) {
                    AlertDialog.Builder(context)
                        .setTitle("")
                        .setMessage(message)
                        .setPositiveButton(TranslationManager.translate("Yes"), PositiveClickForwarder(positiveCompletion))
                        .setNegativeButton(TranslationManager.translate("No"), NullSafeClickForwarder(negativeCompletion))
                        .show()
                } else {
                    // No dialog exists here, so the listener gets a null DialogInterface and 0 as
                    // the button index and must accept both.
                    positiveCompletion.onClick(null, 0)
                }
            }
        }

        /**
         * Runs only when the app type is 1 and the user has auto print enabled. If the request
         * fails, nothing happens and no error is reported.
         */
        @JvmStatic
        fun fetchDocumentListToPrint() {
            if (AppUtils.getAppSetting().appType == 1) {
                if (AppUtils.getUser().autoPrintStatus) {
                    getApiRequest().getDocumentListToPrint { list, error ->
                        if (error == null && list != null) {
                            downloadDocumentList(list)
                        }
                    }
                }
            }
        }

        /**
         * Matches type 1 campaigns whose code is the customer's id, type 2 campaigns whose code is
         * the customer's price group, and every type 3 campaign whatever its code. The groups keep
         * each type tied to its own code check.
         */
        @JvmStatic
        fun getCampaignsForCustomer(realm: Realm, customerId: String?): RealmResults<Campaign> {
            val customer: Customer? = realm.where(Customer::class.java).equalTo("id", customerId).findFirst()

            return realm.where(Campaign::class.java)
                .beginGroup().equalTo("type", 1).and().equalTo("code", customer?.id)
                .endGroup().or().beginGroup().equalTo("type", 2).and()
                .equalTo("code", customer?.priceGroup).endGroup()
                .or().equalTo("type", 3).findAll()
        }

        /**
         * A new Gson is built on each call. Dates use the pattern yyyy-MM-dd'T'HH:mm:ss, with no
         * milliseconds or zone, so a value like 2000-01-01T14:30:00 round-trips.
         */
        @JvmStatic
        fun getGsonInstance(): Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()

        /**
         * path is only the prefix of a temp file. createTempFile adds a unique number and the .pdf
         * suffix, so repeated calls with the same path never overwrite each other.
         */
        @JvmStatic
        fun preparePdfFile(pdfData: ByteArray, path: String) {
            try {
                val directory = File("${Environment.getExternalStorageDirectory()}/Acme/Documents/PrintJobs")
                if (!directory.exists()) {
                    // The result of mkdirs is not checked. If the directory is still missing,
                    // createTempFile throws, and the catch below prints the error.
                    directory.mkdirs()
                }
                val pdfFile = File.createTempFile(path, ".pdf", directory)
                FileOutputStream(pdfFile).use { fOutputStream ->
                    fOutputStream.write(pdfData)
                    fOutputStream.flush()
                }
            } catch (e: Exception) {
                // Every failure here, including a path shorter than the three characters
                // createTempFile needs as a prefix, is only printed and never passed to the
                // caller.
                e.printStackTrace()
            }
        }

        /**
         * Starts one download per job, in list order, passing each job's id, path and type. An
         * empty list starts nothing.
         */
        private fun downloadDocumentList(printJob: List<PrintJob>) {
            printJob.forEach {
                getApiRequest().downloadPrintJobPdf(it.id, it.path, it.type)
            }
        }

        /**
         * Passes each positive-button click on to the wrapped listener with the same dialog and
         * button index.
         */
        private class PositiveClickForwarder(private val listener: DialogInterface.OnClickListener) : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                listener.onClick(di, i)
            }
        }

        /**
         * When no negative listener was given, pressing the button only dismisses the dialog.
         */
        private class NullSafeClickForwarder(private val listener: DialogInterface.OnClickListener?) : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                listener?.onClick(di, i)
            }
        }
    }
}
