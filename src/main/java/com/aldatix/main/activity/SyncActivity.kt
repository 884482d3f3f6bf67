/*
 * Downloads server data into the local Realm database one dataset at a time, driven by the pending
 * names in syncList. getSyncCheck asks the server which datasets changed since the last completed
 * sync, fills syncList and calls updateNext. updateNext starts the first pending name in a fixed
 * order; each sync method's listener stores the data, removes its name and calls updateNext again,
 * and paged datasets first call themselves for the next page. When syncList is empty, the user's
 * SyncStatus turns its startDate into completedDate, checkDelete cleans and links local records,
 * and the activity finishes with RESULT_OK; any failure goes through syncError, which finishes it
 * with another result.
 */
package com.aldatix.main.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError
import com.aldatix.EdafApplication
import com.aldatix.base.BaseActivity
import com.aldatix.customprice.SyncBinding
import com.aldatix.managers.ConnectionManager
import com.aldatix.managers.ConnectivityChecker
import com.aldatix.managers.DBMaintainer
import com.aldatix.managers.DialogManager
import com.aldatix.managers.Location_Manager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Campaign
import com.aldatix.models.Category
import com.aldatix.models.CrossReference
import com.aldatix.models.Customer
import com.aldatix.models.DepositReference
import com.aldatix.models.Item
import com.aldatix.models.LastPrice
import com.aldatix.models.PreOrderCampaignHeader
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.Prices
import com.aldatix.models.SalesHeader
import com.aldatix.models.SalesLine
import com.aldatix.models.SyncStatus
import com.aldatix.models.Translation
import com.aldatix.models.UnitOfMeasure
import com.aldatix.models.UserWithoutAccount
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.KotlinUtils
import io.realm.Realm
import org.json.JSONArray
import org.json.JSONObject

/**
 * Blocking screen that runs one full sync and reports the outcome through setResult before finish.
 * Network callbacks arrive one at a time because each step starts the next request only after its
 * own response is handled, so syncList and realm are touched by one step at a time.
 */
class SyncActivity : BaseActivity() {
    private lateinit var binding: SyncBinding
    /**
     * Read once in onCreate and stored in every SyncStatus this screen writes.
     * lastSyncTimeBySyncId compares it with the stored language, so a language change makes
     * incremental datasets download in full again.
     */
    private var selectedLanguage = ""
    /**
     * Queue of pending dataset names, using the exact strings the server returns and updateNext
     * matches. remove drops only the first equal entry, so a name that arrives twice runs its step
     * twice. An unknown name is never matched, so it stays in the list without blocking the
     * others.
     */
    private val syncList = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SyncBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must be set before getSyncCheck, which writes it into a new SyncStatus and uses it to
        // decide whether stored sync times still apply.
        selectedLanguage = EdafApplication.getSelectedLanguage()
        getSyncCheck()
    }


    private fun getSyncCheck() {
        // Only the message is shown, because updateLoadingText adds a percentage only when a page
        // number is passed.
        updateLoadingText(TranslationManager.translate("CheckingForUpdates"))
        val responseListener = Response.Listener<JSONObject> { response ->
            try {
                // On false, checkResponse has already shown the error dialog, so nothing else runs
                // and the chain stops here.
                if (checkResponse(response)) {
                    // The body is an array of dataset names; each becomes one step for updateNext.
                    val jsonArray = response.getJSONArray("responseBody")
                    for (i in 0 until jsonArray.length()) {
                        syncList.add(jsonArray.getString(i))
                    }
                    // This name never comes from the server; it is added only for multi-user
                    // accounts, so other accounts never fetch those users.
                    if (AppUtils.getUser()!!.isMultiUserAccount) {
                        syncList.add("usersWithoutAccount")
                    }
                    // Sets the user's startDate only when it is 0. updateNext sets it back to 0
                    // when a run completes, so a run that was cut off keeps its earlier start time
                    // and the next run's change window still covers the missed period.
                    realm.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            val sync: SyncStatus? =
                                realm.where(SyncStatus::class.java)
                                    .equalTo("syncId", AppUtils.getUser()!!.id).findFirst()
                            if (sync != null) {

                                if (sync.startDate == 0L) sync.startDate =
                                    System.currentTimeMillis() / 1000
                            }
                        }
                    })


                    Log.d("EXAMPLECO_DEV", "" + syncList.toString())
                    // Always queued last. updateNext checks it just before finishing, so documents
                    // to print are looked up after all data has been stored.
                    syncList.add("checkAutoPrintDocuments")
                    updateNext()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                syncError(null)
            }
        }
        // Runs before the request is sent, while the listener above runs only later, when the
        // response arrives. A first run creates the user's SyncStatus with completedDate 0 and
        // startDate set to now, in seconds.
        val sync = realm.where(SyncStatus::class.java).equalTo("syncId", AppUtils.getUser()!!.id).findFirst()
        if (sync == null) {
            val status = SyncStatus(
                AppUtils.getUser()!!.id,
                0,
                (System.currentTimeMillis() / 1000),
                0,
                selectedLanguage,
            )
            realm.executeTransaction(object : Realm.Transaction {
                override fun execute(realm: Realm) {
                    realm.copyToRealmOrUpdate(status)
                }
            })
        } else {
            if (sync.syncId != AppUtils.getUser()!!.id) {
                resetLastSyncDate()
            }
        }
        // The change window starts at the user's own completedDate, or at 0 when no SyncStatus
        // exists or its language differs from selectedLanguage.
        val id = AppUtils.getUser()!!.id
        var overrideLastSyncTime = lastSyncTimeBySyncId(id)
        val prevSyncTime = AppUtils.getSyncStatusValue("lastSyncDate", "")
        // Falls back to the "lastSyncDate" preference only when the Realm value is 0. Example:
        // completedDate 0 and a stored "5000" send lastSyncDate=5000, but completedDate 7000 sends
        // 7000 whatever is stored. The stored text must be a decimal number for toLong.
        if (prevSyncTime != "" && overrideLastSyncTime == 0L) {
            overrideLastSyncTime = prevSyncTime!!.toLong()
        }
        // conErrorListener handles transport failures; the response listener handles both
        // server-side failure flags and success.
        ConnectionManager.getRequest("Sync/check?lastSyncDate=${overrideLastSyncTime}",  responseListener,  conErrorListener
        )
    }

    /**
     * Starting page for a paged dataset: the page stored in its SyncStatus, or 1 when there is no
     * record yet.
     */
    private fun lastPageBySyncId(syncId: String): Int {
        val sync: SyncStatus? = realm.where(SyncStatus::class.java).equalTo("syncId", syncId).findFirst()
        var page = 1
        if (sync != null) {
            page = sync.page
        }
        return page

    }

    /**
     * Start of the change window for one dataset. If the dataset has its own SyncStatus, that
     * record's completedDate is returned only when its language matches selectedLanguage,
     * otherwise 0. If it has none, a record is created from the user's completedDate with page 0,
     * and that date is returned. If neither exists, the result is 0, which asks the server for
     * everything.
     */
    private fun lastSyncTimeBySyncId(syncId: String): Long {
        var result = 0L
        val sync: SyncStatus? = realm.where(SyncStatus::class.java).equalTo("syncId", syncId).findFirst()
        val userSync: SyncStatus? =
            realm.where(SyncStatus::class.java).equalTo("syncId", AppUtils.getUser()!!.id).findFirst()
        if (sync != null) {
            if (sync.language == selectedLanguage) result = sync.completedDate
        } else if (userSync != null) {
            // The second constructor argument is the completedDate that is returned below, so a
            // new dataset starts from the same point as the user's last full sync.
            val status = SyncStatus(
                syncId,
                userSync.completedDate,
                0,
                0,
                selectedLanguage,
            )
            realm.executeTransaction(object : Realm.Transaction {
                override fun execute(realm: Realm) {
                    realm.copyToRealmOrUpdate(status)
                }
            })
            result = userSync.completedDate
        }
        return result
    }


    /**
     * Full replace: all Campaign rows are deleted first, then the whole array is inserted. If the
     * insert throws, the table stays empty until a later sync succeeds.
     */
    private fun syncCampaigns() {
        updateLoadingText(TranslationManager.translate("GettingCampaigns"))
        ConnectionManager.getRequest("campaigns", object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                try {
                    if (checkResponse(response)) {
                        // The delete runs between realm.beginTransaction() and realm.commitTransaction(), separately from the
                        // insert that follows in its own Realm.Transaction.
                        realm.beginTransaction()
                        realm.where(Campaign::class.java).findAll().deleteAllFromRealm()
                        realm.commitTransaction()
                        val jsonArray: JSONArray? = response.getJSONArray("responseBody")
                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(realm: Realm) {
                                realm.createOrUpdateAllFromJson(Campaign::class.java, jsonArray)
                            }
                        })
                        // Writes this dataset's SyncStatus before its name leaves the queue, so a
                        // later run finds a record when it calls lastSyncTimeBySyncId.
                        syncCompletedBySyncId("campaigns")
                        syncList.remove("campaigns")
                        updateNext()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    syncError(null)
                }
            }
        }, conErrorListener)
    }

    /**
     * Same replace-all pattern as campaigns, but the request carries the app code and the selected
     * language, so the stored categories are those for that language only.
     */
    private fun syncCategories() {
        updateLoadingText(TranslationManager.translate("GettingCategories"))
        val responseListener = Response.Listener<JSONObject> { response ->
            try {
                if (checkResponse(response)) {
                    realm.beginTransaction()
                    realm.where(Category::class.java).findAll().deleteAllFromRealm()
                    realm.commitTransaction()
                    val jsonArray: JSONArray? = response.getJSONArray("responseBody")
                    realm.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            realm.createOrUpdateAllFromJson(Category::class.java, jsonArray)
                        }
                    })
                    syncCompletedBySyncId("categories")
                    syncList.remove("categories")
                    updateNext()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                syncError(null)
            }
        }
        ConnectionManager.getRequest(
            "categories?appCode=" + AppUtils.getAppCode() + "&language=" + selectedLanguage, responseListener, conErrorListener
        )
    }

    /**
     * Overwrites one dataset's SyncStatus using the user's startDate in the slot that
     * lastSyncTimeBySyncId reads as completedDate. The dataset's next change window therefore
     * begins when this overall run began, not when the dataset finished. The user's record must
     * already exist, which getSyncCheck ensures.
     */
    private fun syncCompletedBySyncId(syncId: String) {
        val status: SyncStatus? =
            realm.where(SyncStatus::class.java).equalTo("syncId", AppUtils.getUser()!!.id).findFirst()
        val syncStatus = SyncStatus(syncId, status!!.startDate, 0, 0, EdafApplication.getSelectedLanguage())
        realm.beginTransaction()
        realm.copyToRealmOrUpdate(syncStatus)
        realm.commitTransaction()
    }

    /**
     * Rebuilds all barcodes from scratch. Each barcode needs a matching Item that is not marked
     * deleted, so updateNext runs items before this step.
     */
    private fun syncCrossReferences() {
        updateLoadingText(TranslationManager.translate("GettingItemCrossReferences"))
        ConnectionManager.getRequest("crossreferences", object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                try {
                    if (checkResponse(response)) {
                        val jsonArray: JSONArray? = response.getJSONArray("responseBody")
                        realm.beginTransaction()
                        realm.where(CrossReference::class.java).findAll().deleteAllFromRealm()
                        // The deletion and every insert run between one realm.beginTransaction() and realm.commitTransaction()
                        // pair, so all rows are written in one pass.
                        for (i in 0 until jsonArray!!.length()) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val barcode = jsonObject.getString("barcode")
                            val unitOfMeasureCode = jsonObject.getString("unitOfMeasureCode")
                            val itemId = jsonObject.getString("itemId")
                            val item: Item? = realm.where(Item::class.java).equalTo("id", itemId).equalTo("isDeleted", false)
                                .findFirst()
                            // Rows with an empty barcode or an unknown or deleted item are dropped
                            // without error. Example: three rows, one with barcode "" and one
                            // naming an unsynced item, store only one CrossReference.
                            if (barcode != "" && item != null && unitOfMeasureCode != null) {
                                val crossReference = CrossReference(item, unitOfMeasureCode)
                                crossReference.barcode = barcode
                                realm.insertOrUpdate(crossReference)
                            }
                        }
                        realm.commitTransaction()
                        syncCompletedBySyncId("crossReferences")
                        syncList.remove("crossReferences")
                        updateNext()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    syncError(null)
                }
            }
        }, conErrorListener)
    }

    /**
     * Incremental, paged customer download with 100 per page. Each page is inserted as it arrives,
     * and the page number is saved so an interrupted run can resume from it.
     */
    @SuppressLint("SetTextI18n")
    private fun syncCustomers(pageNo: Int) {
        if (pageNo == 1) updateLoadingText(TranslationManager.translate("GettingCustomers"))
        val responseListener = Response.Listener<JSONObject> { response ->
            try {
                if (checkResponse(response)) {
                    val jsonObject = response.getJSONObject("responseBody")
                    val hasNextPage = jsonObject.getBoolean("hasNextPage")
                    // One is added to the server's pageCount only for the progress text. Example:
                    // pageCount 3 becomes 4, so page 2 shows 2*100/4 = 50 and the last page shows
                    // 4*100/4 = 100.
                    val pageCount: Int = (jsonObject.getInt("pageCount") + 1)
                    val pageNumber: Int = jsonObject.getInt("pageNumber")
                    val jsonArray = jsonObject.getJSONArray("customers")
                    realm.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            realm.createOrUpdateAllFromJson(Customer::class.java, jsonArray)
                        }
                    })
                    if (hasNextPage) {
                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(realm: Realm) {
                                // The page is saved only if a "customers" SyncStatus already
                                // exists; lastSyncTimeBySyncId creates one when the first request
                                // is built.
                                val sync: SyncStatus? = realm.where(SyncStatus::class.java).equalTo("syncId", "customers").findFirst()
                                if (sync != null) sync.page = pageNumber
                            }
                        })
                        updateLoadingText(TranslationManager.translate("GettingCustomers"), pageCount, pageNo)
                        // The next request uses the server's pageNumber plus one, not the local
                        // pageNo, so the server decides the sequence.
                        syncCustomers(pageNumber + 1)
                    } else {
                        // On the last page the progress text shows 100 before the dataset is
                        // marked complete.
                        updateLoadingText(TranslationManager.translate("GettingCustomers"), pageCount, pageCount)
                        syncCompletedBySyncId("customers")
                        syncList.remove("customers")
                        updateNext()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                syncError(null)
            }
        }
        ConnectionManager.getRequest(
            "customers?pageNumber=" + pageNo + "&pageSize=100&lastSyncDate=" + lastSyncTimeBySyncId("customers"), responseListener, conErrorListener
        )
    }

    /**
     * Gets the ids of items removed on the server since this dataset's last sync. They are only
     * flagged here; checkDelete deletes them and their sales lines at the end of the run.
     */
    private fun syncDeletedItems() {
        updateLoadingText("")
        val responseListener = Response.Listener<JSONObject> { response ->
            try {
                if (checkResponse(response)) {
                    val jsonArray: JSONArray = response.getJSONArray("responseBody")
                    realm.beginTransaction()
                    for (i in 0 until jsonArray.length()) {
                        // Ids with no local Item are ignored.
                        val item: Item? = realm.where(Item::class.java).equalTo("id", jsonArray.getString(i)).findFirst()
                        if (item != null) {
                            item.isDeleted = true
                            realm.copyToRealmOrUpdate(item)
                        }
                    }
                    realm.commitTransaction()
                    syncCompletedBySyncId("deletedItems")
                    syncList.remove("deletedItems")
                    updateNext()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                syncError(null)
            }
        }
        ConnectionManager.getRequest(
            "items/deleted?lastSyncDate=" + lastSyncTimeBySyncId("deletedItems"), responseListener, conErrorListener
        )
    }

    /**
     * Rebuilds deposit links between an item and its deposit item for a unit of measure. Items and
     * units must already be stored, so updateNext runs this after items.
     */
    private fun syncDepositReferences() {
        updateLoadingText(TranslationManager.translate("GettingItemDepositReferences"))
        ConnectionManager.getRequest("depositreferences", object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                try {
                    if (checkResponse(response)) {
                        val jsonArray: JSONArray? = response.getJSONArray("responseBody")
                        realm.beginTransaction()
                        realm.where(DepositReference::class.java).findAll().deleteAllFromRealm()
                        realm.commitTransaction()
                        // The rows are read after the table is cleared, and each stored row gets
                        // its own realm.beginTransaction() and realm.commitTransaction() pair, so a failure part way through
                        // keeps the rows written before it.
                        for (i in 0 until jsonArray!!.length()) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val depositItem: Item? = realm.where(Item::class.java).equalTo("id", jsonObject.getString("depositItemId")).findFirst()
                            val item: Item? = realm.where(Item::class.java).equalTo("id", jsonObject.getString("itemId")).findFirst()
                            val unit: UnitOfMeasure? = realm.where(UnitOfMeasure::class.java).equalTo("id", jsonObject.getString("unitOfMeasureId")).findFirst()
                            // A row is skipped unless the item, the deposit item and the unit all
                            // exist locally.
                            if (depositItem != null && item != null && unit != null) {
                                realm.beginTransaction()
                                val reference = DepositReference()
                                reference.UnitOfMeasure = unit
                                reference.item = item
                                reference.deopositItem = depositItem
                                reference.id = jsonObject.getString("id")
                                reference.unitOfMeasureCode = jsonObject.getString("unitOfMeasureCode")
                                reference.itemId = jsonObject.getString("itemId")
                                reference.depositItemId = jsonObject.getString("depositItemId")
                                reference.unitOfMeasureId = jsonObject.getString("unitOfMeasureId")
                                reference.depositQuantity = jsonObject.getInt("depositQuantity")
                                reference.quantity = jsonObject.getInt("quantity")
                                realm.copyToRealmOrUpdate(reference)
                                realm.commitTransaction()
                            }
                        }
                        syncCompletedBySyncId("depositReferences")
                        syncList.remove("depositReferences")
                        updateNext()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    syncError(null)
                }
            }
        }, conErrorListener)
    }

    /**
     * Single failure exit for every step. With no message the default error text is shown, and the
     * dialog's OK button decides the result code before finish.
     */
    private fun syncError(message: String?) {
        val msg = if(message != null) message else AppUtils.defaultErrorMessage
        if (realm.isInTransaction()) realm.cancelTransaction()
        dialogManager!!.showError(msg)
        dialogManager!!.okButton.setOnClickListener {
            dialogManager!!.dismissDialog()
            // Only the translated session-ended text counts as a logout. The stored token, user,
            // selected customer and app settings are cleared, and RESULT_FIRST_USER is returned;
            // any other message returns RESULT_CANCELED.
            if (msg == TranslationManager.translate("SessionEndedPleaseLogin")) {
                AppUtils.setPreference("accessToken", "")
                ConnectionManager.setAccessToken("")
                AppUtils.setPreference("user", "")
                AppUtils.clearUserAnalytics()
                AppUtils.user = null
                AppUtils.setSelectedCustomer(null)
                AppUtils.setAppSetting(null)
                Location_Manager.enabled = false
                System.gc()
                setResult(RESULT_FIRST_USER)
            } else setResult(RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Updates stock fields on items that already exist, 50 per page. Unknown ids are skipped, so
     * inventory has to run after items. Unlike customers, pageCount is used as is, so the progress
     * text reaches 100 only on the last page.
     */
    private fun syncInventory(pageNo: Int) {
        if (pageNo == 1) updateLoadingText(TranslationManager.translate("GettingInventory"))
        val responseListener = Response.Listener<JSONObject> { response ->
            try {
                if (checkResponse(response)) {
                    val jsonResponse = response.getJSONObject("responseBody")
                    val hasNextPage = jsonResponse.getBoolean("hasNextPage")
                    val pageCount = jsonResponse.getInt("pageCount")
                    val pageNumber = jsonResponse.getInt("pageNumber")
                    val jsonArray = jsonResponse.getJSONArray("items")
                    // All items of one page are changed between one realm.beginTransaction() and realm.commitTransaction() pair.
                    realm.beginTransaction()
                    for (i in 0 until jsonArray.length()) {
                        // The cast throws if an array element is not an object, and the catch
                        // below turns that into the default error.
                        val jsonObject = jsonArray[i] as JSONObject
                        val item: Item? = realm.where(Item::class.java).equalTo("id", jsonObject.getString("id")).findFirst()
                        if (item != null) {
                            item.inventoryStatus = jsonObject.getInt("inventoryStatus")
                            item.inventoryQuantity = jsonObject.getInt("inventoryQuantity")
                            realm.copyToRealmOrUpdate(item)
                        }
                    }
                    realm.commitTransaction()
                    if (hasNextPage) {
                        realm.executeTransaction(object : Realm.Transaction {
                                override fun execute(realm: Realm) {
                                    val sync: SyncStatus? = realm.where(SyncStatus::class.java).equalTo("syncId", "inventory").findFirst()
                                    if (sync != null) sync.page = pageNumber
                                }
                            })
                        updateLoadingText(TranslationManager.translate("GettingInventory"), pageCount, pageNo)
                        // Continues with the server's pageNumber plus one, the same way customers
                        // and items do.
                        syncInventory(pageNumber + 1)
                    } else {
                        updateLoadingText(TranslationManager.translate("GettingInventory"), pageCount, pageCount)
                        syncCompletedBySyncId("inventory")
                        syncList.remove("inventory")
                        updateNext()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                syncError(null)
            }
        }
        ConnectionManager.getRequest("items/inventory?pageNumber=" + pageNo + "&pageSize=50&lastSyncDate=" + lastSyncTimeBySyncId("inventory"), responseListener, conErrorListener)
    }

    /**
     * Incremental, paged download of items, 100 per page, with deleted items excluded by the
     * server. wipeSalesPrices resets this dataset's completedDate to 0, which makes
     * lastSyncTimeBySyncId ask for every item again.
     */
    @SuppressLint("SetTextI18n")
    private fun syncItems(pageNo: Int) {
        if (pageNo == 1) updateLoadingText(TranslationManager.translate("GettingItems"))
        val responseListener = Response.Listener<JSONObject> { response ->
            try {
                if (checkResponse(response)) {
                    val jsonObject = response.getJSONObject("responseBody")
                    val hasNextPage: Boolean = jsonObject.getBoolean("hasNextPage")
                    val pageCount = jsonObject.getInt("pageCount")
                    val pageNumber = jsonObject.getInt("pageNumber")
                    val jsonArray: JSONArray? = jsonObject.getJSONArray("items")
                    realm.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            realm.createOrUpdateAllFromJson(Item::class.java, jsonArray)
                        }
                    })
                    if (hasNextPage) {
                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(realm: Realm) {
                                val sync: SyncStatus? =
                                    realm.where(SyncStatus::class.java)
                                        .equalTo("syncId", "items").findFirst()
                                // Saves the last finished page so that, after an interruption,
                                // updateNext restarts from it through lastPageBySyncId.
                                if (sync != null) sync.page = pageNumber
                            }
                        })
                        updateLoadingText(TranslationManager.translate("GettingItems"), pageCount, pageNo)
                        syncItems(pageNumber + 1)
                    } else {
                        updateLoadingText(TranslationManager.translate("GettingItems"), pageCount, pageCount)
                        syncCompletedBySyncId("items")
                        syncList.remove("items")
                        updateNext()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                syncError(null)
            }
        }
        ConnectionManager.getRequest(
            "items?pageNumber=" + pageNo + "&pageSize=100&lastSyncDate=" + lastSyncTimeBySyncId("items") + "&excludeDeletedItems=true", responseListener, conErrorListener
        )
    }

    /**
     * Paged download of last sold prices with a page size of 3000, done only when the app setting
     * itemLastPriceType is not 0.
     */
    @SuppressLint("SetTextI18n")
    private fun syncLastPrices(pageNo: Int) {
        if (pageNo == 1) updateLoadingText(TranslationManager.translate("GettingLastPrices"))
        val responseListener = Response.Listener<JSONObject> { response ->
            try {
                if (checkResponse(response)) {
                    val jsonObject = response.getJSONObject("responseBody")
                    val hasNextPage: Boolean = jsonObject.getBoolean("hasNextPage")
                    val pageCount: Int = jsonObject.getInt("pageCount")
                    val pageNumber: Int = jsonObject.getInt("pageNumber")
                    val jsonArray: JSONArray? = jsonObject.getJSONArray("prices")
                    realm.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            realm.createOrUpdateAllFromJson(LastPrice::class.java, jsonArray)
                        }
                    })
                    if (hasNextPage) {
                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(realm: Realm) {
                                val sync: SyncStatus? = realm.where(SyncStatus::class.java).equalTo("syncId", "lastPrices").findFirst()
                                if (sync != null) sync.page = pageNumber
                            }
                        })
                        updateLoadingText(TranslationManager.translate("GettingLastPrices"), pageCount, pageNo)
                        syncLastPrices(pageNumber + 1)
                    }else {
                        updateLoadingText(TranslationManager.translate("GettingLastPrices"), pageCount, pageCount)
                        syncCompletedBySyncId("lastPrices")
                        syncList.remove("lastPrices")
                        updateNext()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                syncError(null)
            }
        }
        if (AppUtils.getAppSetting()!!.itemLastPriceType != 0) {
            ConnectionManager.getRequest(
                "items/lastprices?pageNumber=" + pageNo + "&pageSize=3000&lastSyncDate=" + lastSyncTimeBySyncId("lastPrices"), responseListener, conErrorListener
            )
        } else {
            syncList.remove("lastPrices")
            updateNext()
        }
    }

    /**
     * Replaces the liked flags with the server's list of item ids; this dataset has no change
     * window.
     */
    private fun syncLikedItems() {
        updateLoadingText("")
        ConnectionManager.getRequest("items/likes", object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                try {
                    if (checkResponse(response)) {
                        val jsonArray: JSONArray? = response.getJSONArray("responseBody")
                        val size: Int = jsonArray!!.length()
                        val likedItems = arrayOfNulls<String>(size)
                        for (i in 0 until jsonArray.length()) {
                            likedItems[i] = jsonArray.getString(i)
                        }
                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(realm: Realm) {
                                // Both changes run inside one Realm.Transaction: every Item is
                                // cleared first, then only items whose id is in the list are set.
                                // An id with no local item is skipped.
                                realm.where(Item::class.java).findAll().setBoolean("isLiked", false)
                                realm.where(Item::class.java)
                                    .`in`("id", likedItems)
                                    .findAll()
                                    .setBoolean("isLiked", true)
                            }
                        })
                        syncCompletedBySyncId("userLikedItems")
                        syncList.remove("userLikedItems")
                        updateNext()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    syncError(null)
                }
            }
        }, conErrorListener)
    }

    /**
     * Paged full reload of pre-order campaigns, 100 per page, with no change window. Headers and
     * lines are cleared only when page 1 is processed, so a run resumed at a later page keeps the
     * rows stored earlier.
     */
    private fun syncPreOrderCampaigns(pageNo: Int) {
        if (pageNo == 1) updateLoadingText(TranslationManager.translate("GettingCampaigns"))
        var responseListener = Response.Listener<JSONObject> { response ->
            try {
                if (checkResponse(response)) {
                    val jsonResponse = response.getJSONObject("responseBody")
                    val jsonData: JSONArray? = jsonResponse.getJSONArray("preOrderCampaignHeaders")
                    val pageCount: Int = jsonResponse.getInt("pageCount")
                    val pageNumber: Int = jsonResponse.getInt("pageNumber")
                    val hasNextPage: Boolean = jsonResponse.getBoolean("hasNextPage")
                    if (pageNumber == 1) {
                        realm.beginTransaction()
                        realm.where(PreOrderCampaignHeader::class.java).findAll().deleteAllFromRealm()
                        realm.where(PreOrderCampaignLine::class.java).findAll().deleteAllFromRealm()
                        realm.commitTransaction()
                    }
                    realm.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            realm.createOrUpdateAllFromJson(PreOrderCampaignHeader::class.java, jsonData)
                        }
                    })
                    if (hasNextPage) {
                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(realm: Realm) {
                                val sync: SyncStatus? = realm.where(SyncStatus::class.java).equalTo("syncId", "preorderCampaigns").findFirst()
                                if (sync != null) sync.page = pageNumber
                            }
                        })
                        updateLoadingText(TranslationManager.translate("GettingCampaigns"), pageCount, pageNo)
                        // Unlike the other paged steps, this one moves on with the local pageNo
                        // plus one instead of the server's pageNumber.
                        syncPreOrderCampaigns(pageNo + 1)
                    } else {
                        updateLoadingText(TranslationManager.translate("GettingCampaigns"), pageCount, pageCount)
                        syncCompletedBySyncId("preorderCampaigns")
                        syncList.remove("preorderCampaigns")
                        updateNext()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                syncError(null)
            }
        }
        ConnectionManager.getRequest(
            "preorders?pageNumber=" + pageNo + "&pageSize=100", responseListener, conErrorListener
        )
    }

    /**
     * Inserts the translations without clearing the table first. checkDelete reloads
     * TranslationManager from Realm after the run, so new texts take effect when the sync ends.
     */
    private fun syncTranslations() {
        updateLoadingText(TranslationManager.translate("GettingTranslations"))
        ConnectionManager.getRequest("translations", object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                try {
                    if (checkResponse(response)) {
                        val jsonArray: JSONArray? = response.getJSONArray("responseBody")
                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(realm: Realm) {
                                realm.createOrUpdateAllFromJson(Translation::class.java, jsonArray)
                            }
                        })
                        syncCompletedBySyncId("translations")
                        syncList.remove("translations")
                        updateNext()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    syncError(null)
                }
            }
        }, conErrorListener)
    }

    /**
     * Replaces the stored multi-user list. Unlike the server-listed datasets it writes no
     * SyncStatus, because getSyncCheck queues it itself on every run for multi-user accounts.
     */
    private fun syncUsersWithoutAccount() {
        updateLoadingText("")
        ConnectionManager.getRequest("Account/multiUsers", object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                try {
                    if (checkResponse(response)) {
                        val jsonArray: JSONArray = response.getJSONArray("responseBody")
                        realm.beginTransaction()
                        realm.where(UserWithoutAccount::class.java).findAll().deleteAllFromRealm()
                        // The array is handed to UserWithoutAccount.parseFromJson as text, and the
                        // result is passed to realm.copyToRealmOrUpdate before realm.commitTransaction().
                        val json = jsonArray.toString()
                        realm.copyToRealmOrUpdate(UserWithoutAccount.parseFromJson(json))
                        realm.commitTransaction()
                        syncList.remove("usersWithoutAccount")
                        updateNext()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    syncError(null)
                }
            }
        }, conErrorListener)
    }

    // Recursively trims leading/trailing whitespace of all string values
    private fun trimResponse(response: JSONObject): JSONObject {
        // put is called only for keys that already exist, so the key set does not change while it
        // is being iterated.
        val keys = response.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            var tmpObj: Any? = null
            try {
                tmpObj = response[key]
                if (tmpObj is String) {
                    // trim with it <= ' ' strips control characters below a space as well as
                    // spaces.
                    response.put(key, (tmpObj as String).trim { it <= ' ' })
                } else if (tmpObj is JSONObject) {
                    trimResponse(tmpObj as JSONObject)
                } else if (tmpObj is JSONArray) {
                    // Array elements are read with getJSONObject; the first element that is not an
                    // object throws, the empty catch stops that array, and the loop goes on with
                    // the next key.
                    for (i in 0 until (tmpObj as JSONArray).length()) {
                        val objInArray = (tmpObj as JSONArray).getJSONObject(i)
                        trimResponse(objInArray)
                    }
                }
            } catch (e: Exception) {
            }
        }
        return response
    }

    /**
     * Dispatcher called after every finished step. The order of checks sets the run order:
     * wipeSalesPrices comes first so it can add "items", and items comes before crossReferences,
     * depositReferences, inventory, deletedItems and the checkDelete pass, which all look up Item
     * rows.
     */
    private fun updateNext() {
        if (syncList.contains("wipeSalesPrices")) {
            wipeSalesPrices()
        } else if (syncList.contains("items")) {
            syncItems(lastPageBySyncId("items"))
        } else if (syncList.contains("categories")) {
            syncCategories()
        } else if (syncList.contains("campaigns")) {
            syncCampaigns()
        } else if (syncList.contains("preorderCampaigns")) {
            syncPreOrderCampaigns(lastPageBySyncId("preorderCampaigns"))
        } else if (syncList.contains("crossReferences")) {
            syncCrossReferences()
        } else if (syncList.contains("translations")) {
            syncTranslations()
        } else if (syncList.contains("depositReferences")) {
            syncDepositReferences()
        } else if (syncList.contains("customers")) {
            syncCustomers(lastPageBySyncId("customers"))
        } else if (syncList.contains("inventory")) {
            syncInventory(lastPageBySyncId("inventory"))
        } else if (syncList.contains("deletedItems")) {
            syncDeletedItems()
        } else if (syncList.contains("lastPrices")) {
            syncLastPrices(lastPageBySyncId("lastPrices"))
        } else if (syncList.contains("userLikedItems")) {
            syncLikedItems()
        } else if (syncList.contains("usersWithoutAccount")) {
            syncUsersWithoutAccount()
        } else if (syncList.contains("checkAutoPrintDocuments")) {
            checkAutoPrintDocuments()
        } else {
            realm.executeTransaction(object : Realm.Transaction {
                override fun execute(realm: Realm) {
                    val sync: SyncStatus? =
                        realm.where(SyncStatus::class.java).equalTo("syncId", AppUtils.getUser()!!.id)
                            .findFirst()
                    if (sync != null) {
                        sync.completedDate = sync.startDate
                        sync.startDate = 0

                    }
                }
            })
            checkDelete()
        }
    }

    /**
     * KotlinUtils.fetchDocumentListToPrint is called and the chain continues at once without
     * waiting for a result, so this step cannot fail the sync.
     */
    private fun checkAutoPrintDocuments() {

        KotlinUtils.fetchDocumentListToPrint()
        syncList.remove("checkAutoPrintDocuments")
        updateNext()



    }

    /**
     * Deletes all Prices and sets the "items" SyncStatus to completedDate 0 and page 0, so the
     * next items step downloads everything. "items" is added when missing, which is why updateNext
     * has to handle this name before it checks "items".
     */
    private fun wipeSalesPrices() {
        if (!syncList.contains("items")) {
            syncList.add("items")
        }
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                realm.where(Prices::class.java).findAll().deleteAllFromRealm()
                val sync: SyncStatus? = realm.where(SyncStatus::class.java).equalTo("syncId", "items").findFirst()
                if (sync != null) sync.completedDate = 0
                if (sync != null) sync.page = 0
            }
        })
        syncList.remove("wipeSalesPrices")
        updateNext()
    }

    /**
     * Final local cleanup, run between one realm.beginTransaction() and realm.commitTransaction() pair, followed by database
     * maintenance and the translation reload. It needs the selected customer when the app is not
     * type one, because soldToCustomer is worked out per item from LastPrice.
     */
    private fun checkDelete() {

        realm.beginTransaction()

        val items = realm.where(Item::class.java).findAll()
        // Units with a null or empty code are removed before items look up their units, so items
        // that pointed to such units lose one and are deleted below.
        for (unit in realm.where(UnitOfMeasure::class.java).findAll()) {
            if (unit.code == null) unit.deleteFromRealm() else if (unit.code!!.length == 0) unit.deleteFromRealm()
        }
        // An item is deleted when it is flagged as deleted, has an empty base unit code, or when
        // its sales or base unit cannot be resolved. Otherwise its unit links and search data are
        // refreshed.
        for (item in items) {
            if (item.isDeleted!!) {
                deleteItem(item)
            } else if (item.baseUnitOfMeasure.length != 0) {
                item.soldToCustomer = false
                if (!AppUtils.isAppTypeOne()) {
                    val lastPrice: LastPrice? = realm.where(LastPrice::class.java).equalTo("customerId", AppUtils.getSelectedCustomer()!!.id)
                        .equalTo("itemId", item.id).findFirst()
                    // soldToCustomer is true only when a LastPrice row exists for the selected
                    // customer and this item; it is reset to false first, so items no longer sold
                    // show false.
                    if (lastPrice != null) item.soldToCustomer = true
                }
                var unitOfMeasure: UnitOfMeasure? = item.getSalesUnitOfMeasureForUpdate()
                item.objSalesunitOfMeasure = unitOfMeasure
                unitOfMeasure = item.getBaseUnitOfMeasureForUpdate()
                item.objBaseUnitOfMeasure = unitOfMeasure
                if (!(item.objSalesunitOfMeasure == null || item.objBaseUnitOfMeasure == null)) {
                    item.setSearch()
                } else {
                    deleteItem(item)
                }
                realm.copyToRealmOrUpdate(item)
            } else {
                deleteItem(item)
            }
        }
        // Sales headers with no lines are removed, including headers left empty when deleteItem
        // removed their lines above.
        for (order in realm.where(SalesHeader::class.java).findAll()) {
            if (order.lines!!.size <= 0) order.deleteFromRealm()
        }
        // A category with items is shown, and one with neither items nor subcategories is hidden.
        // A category with no items but with subcategories keeps its current flag.
        for (category in realm.where(Category::class.java).findAll()) {
            if (category.getItems(realm).size != 0) {
                category.isHidden = false
            } else if (category.getSubCategorySize(realm) == 0) {
                category.isHidden = true
            }
        }
        val customers = Customer.getCustomers(realm)!!
        for (customer in customers) {
            // Only customers without search data are updated; a failure for one customer is
            // printed and skipped so it cannot stop the cleanup.
            if (customer.search == null) {
                try {
                    customer.setSearch()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
        KotlinUtils.checkCampaignLineAccordingOrderDate(realm)
        // The DBMaintainer calls and the translation reload run after realm.commitTransaction(), outside the
        // realm.beginTransaction() and realm.commitTransaction() pair above.
        realm.commitTransaction()
        DBMaintainer.deleteExpiredOrders()
        DBMaintainer.deleteOrphanPrices()
        TranslationManager.loadTranslations(realm)
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Removes an item together with the sales lines that use it and its barcodes. For an item with
     * hasDeposit true, the sales lines of each linked deposit item are also removed. Must run
     * between realm.beginTransaction() and realm.commitTransaction(), as checkDelete calls it.
     */
    private fun deleteItem(item: Item) {
        realm.where(SalesLine::class.java).equalTo("item.id", item.id).findAll().deleteAllFromRealm()
        realm.where(CrossReference::class.java).equalTo("itemId", item.id).findAll()
            .deleteAllFromRealm()
        if (item.hasDeposit != null)
        {
            if (item.hasDeposit == true)
            {
                val references = realm.where(DepositReference::class.java).equalTo("item.id", item.id).findAll()
                for (i in 0 until references.size) {
                    if (references[i]!!.deopositItem != null) {
                        val depositItem = references[i]!!.deopositItem
                        realm.where(SalesLine::class.java).equalTo("item.id", depositItem!!.id).findAll().deleteAllFromRealm()
                    }
                }
            }
        }
        item.deleteFromRealm()
    }


    /**
     * Back does nothing, so the screen can only close through the finish calls in the completion
     * and error paths.
     */
    override fun onBackPressed() {}

    /**
     * Shows the step name, adding a percentage when a page is given. Example: count 4 and pageNo 2
     * show "message % 50". A count of 0 is treated as 1 to avoid dividing by zero, and the default
     * pageNo of -1 shows the message alone.
     */
    @SuppressLint("SetTextI18n")
    fun updateLoadingText(message: String, count: Int = 1, pageNo: Int = -1) {
        val loadingCount = if (count == 0) 1 else count
        val fixedCount: Int = pageNo * 100 / loadingCount
        if (pageNo == -1) binding.loadingStateText.text = message else binding.loadingStateText.text = "$message % $fixedCount"


    }


    /**
     * Shared Volley error handler for every request. Offline: an error dialog, and the positive
     * button finishes the activity. HTTP 401: LoginActivity opens in a cleared task with
     * UNAUTHORIZED set. Any other error, or a null networkResponse, whose exception is caught and
     * printed, leaves the screen open with nothing further started.
     */
    var conErrorListener = Response.ErrorListener { error: VolleyError ->
        if (!ConnectivityChecker.isConnected(applicationContext)) {
            dialogManager!!.showErrorWithCallback(
                TranslationManager.translate("NotConnectedToInternetError"),
                object : DialogManager.DialogCompletionListener {
                    override fun didCompletedPositive() {
                        finish()
                    }

                    fun didCompletedNegative() {
                        TODO("Not yet implemented")
                    }
                },
            )
        } else {
            try {
                if (error.networkResponse.statusCode == 401) {
                    val intent = Intent(this@SyncActivity, LoginActivity::class.java)
                    // The three flags together start LoginActivity as the only activity in a new
                    // task, so this screen and those below it are gone.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.putExtra("UNAUTHORIZED", true)
                    startActivity(intent)
                    return@ErrorListener
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            syncError(null)
        }
    }

    /**
     * Returns true only when the response has "success" true. Otherwise it calls syncError with
     * the server's "message", or with the default text when the response is null or a key is
     * missing, and returns false; callers then stop their step.
     */
    override fun checkResponse(response: JSONObject?): Boolean {
        try {
            if (!response!!.getBoolean("success")) {
                syncError(response.getString("message"))
                return false
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            syncError(null)
            return false
        }
    }
}
