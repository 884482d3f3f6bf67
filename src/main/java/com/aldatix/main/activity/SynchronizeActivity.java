/*
 * Runs a full data synchronization as a queue of named jobs, pulling customers, items, prices,
 * references and other data from the server into the local Realm before closing the screen.
 * onCreate seeds the queue and calls runNextSync, which dispatches on the head entry. Each sync
 * method issues a request and, from its response listener, removes the head entry and calls
 * runNextSync again, so only one job is in flight at a time. Paged jobs call themselves with the
 * next page number until the server reports no next page. Once the queue is empty, checkDelete
 * cleans up and links the stored data in one transaction and finishes with RESULT_OK; any failure
 * goes through syncError, which shows a dialog and finishes with a non-OK result.
 */
package com.aldatix.main.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.baktat.blgstuttgart.R;
import com.aldatix.EdafApplication;
import com.aldatix.base.BaseActivity;
import com.aldatix.managers.ConnectionManager;
import com.aldatix.managers.Location_Manager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.Campaign;
import com.aldatix.models.Category;
import com.aldatix.models.CrossReference;
import com.aldatix.models.Customer;
import com.aldatix.models.DepositReference;
import com.aldatix.models.Item;
import com.aldatix.models.LastPrice;
import com.aldatix.models.PreOrderCampaignHeader;
import com.aldatix.models.PreOrderCampaignLine;
import com.aldatix.models.SalesHeader;
import com.aldatix.models.SalesLine;
import com.aldatix.models.Translation;
import com.aldatix.models.UnitOfMeasure;
import com.aldatix.models.UserWithoutAccount;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.utils.KotlinUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONObject;

public class SynchronizeActivity extends BaseActivity {
    /**
     * Read from the stored sync status in onCreate and cleared by checkForUpdates when the user or
     * language changed. Only syncInventory sends this field; the other paged requests read the
     * stored value again each time.
     */
    private String lastSyncDate;
    /**
     * Start of this run in epoch seconds. runNextSync saves it as the new lastSyncDate only after
     * every job has finished, so the next run asks for changes since this run began.
     */
    private long syncTimestamp;
    private String language;
    /**
     * Page totals used only for the progress percentage. They start at 100 so the first page shows
     * 0 before any total is known. itemPageCount is shared by syncCustomers, syncItems and
     * syncLastPrices, and each response overwrites it.
     */
    private int itemPageCount = 100, inventoryPageCount = 100;
    private TextView loadingText;
    /**
     * The head entry is always the job currently running. A job removes it only when it has fully
     * succeeded, and then calls runNextSync.
     */
    private ArrayList<String> syncQueue;

    /**
     * Shared by every request in this activity. A 401 status is reported as an ended session,
     * which makes syncError clear the login state; any other failure is reported as a connection
     * error.
     */
    public Response.ErrorListener errorListener = error -> {
        error.printStackTrace();

        try {
            // When the error carries no network response, this access throws. The exception is
            // caught and control falls through to the generic connection message.
            int statusCode = error.networkResponse.statusCode;
            if (statusCode == 401) {
                syncError(TranslationManager.translate("SessionEndedPleaseLogin"));
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        syncError(TranslationManager.translate("NotConnectedToInternetError"));
    };

    /**
     * Apply liked items
     *
     * @param likedItemIds Item identifier array
     */
    private void applyLikedItems(final String[] likedItemIds) {
        // All likes are cleared first and then set again from the server list, so items unliked
        // elsewhere lose their flag. Ids with no local item are ignored, and an empty array leaves
        // every item unliked.
        realm.G0(realm -> {
            // Reset all likes
            realm.where(Item.class).findAll().setBoolean("isLiked", false);
            // Synchronize current likes
            realm.where(Item.class).in("id", likedItemIds).findAll().setBoolean("isLiked", true);
        });

        // Jobs are done
        // Remove from queue
        syncQueue.remove(0);
        // Continues the queue only after the Realm.Transaction passed to G0 has returned.
        runNextSync();
    }

    /**
     * Dispatches the head job of syncQueue. Jobs are chained through their callbacks rather than a
     * loop, so the order of entries in the queue is the order in which the work is done.
     */
    private void runNextSync() {
        // An empty queue means every job succeeded. The sync status is saved before checkDelete,
        // because checkDelete finishes the activity.
        if (syncQueue.size() == 0) {
            AppUtils.saveSyncStatus("lastSyncDate", String.valueOf(syncTimestamp));
            AppUtils.saveSyncStatus("lastSyncLanguage", language);
            AppUtils.saveSyncStatus("lastSyncUserId", AppUtils.getUser().id);
            checkDelete();
            return;
        }

        // Queue entries are job names returned by the server in checkForUpdates, plus the two
        // seeded in onCreate and the optional UsersWithoutAccount entry. Matching is exact and
        // case-sensitive.
        switch (syncQueue.get(0)) {
            case "customers":
                syncCustomers(1);
                break;
            case "depositReferences":
                syncDepositReferences();
                break;
            case "inventory":
                syncInventory(1);
                break;
            case "items":
                syncItems(1);
                break;
            case "deletedItems":
                syncDeletedItems();
                break;
            case "crossReferences":
                syncCrossReferences();
                break;
            case "campaigns":
                syncCampaigns();
                break;
            case "lastPrices":
                syncLastPrices(1);
                break;
            case "userLikedItems":
                syncLikedItems();
                break;
            case "UsersWithoutAccount":
                syncUsersWithoutAccount();
                break;
            case "categories":
                syncCategories();
                break;
            case "translations":
                syncTranslations();
                break;
            case "checkAutoPrintDocuments":
                // This step makes no request of its own, so it advances the queue at once.
                KotlinUtils.fetchDocumentListToPrint();
                syncQueue.remove(0);
                runNextSync();
                break;
            case "preorderCampaigns":
                syncPreOrderCampaigns(1, 10);
                break;

            // Not removed here: checkForUpdates replaces syncQueue with a new list, which discards
            // this entry.
            case "check":
                checkForUpdates();
                break;
            // Unknown job names are skipped, so a name this code does not handle never stalls the
            // queue.
            default:
                syncQueue.remove(0);
                runNextSync();
                break;
        }
    }

    /**
     * Removes an item together with the sales lines and cross references that point to it. When
     * the item has deposits, it also removes the sales lines of each linked deposit item. The
     * writes need an open transaction, which checkDelete provides.
     */
    private void deleteItem(Item objitem) {
        realm.where(SalesLine.class).equalTo("item.id", objitem.realmGet$id()).findAll().deleteAllFromRealm();
        realm.where(CrossReference.class).equalTo("itemId", objitem.realmGet$id()).findAll().deleteAllFromRealm();
        // hasDeposit is a nullable Boolean, so a null value is treated as false instead of being
        // unboxed.
        if (objitem.realmGet$hasDeposit() != null && objitem.realmGet$hasDeposit()) {
            RealmResults<DepositReference> depositReferences = realm.where(DepositReference.class).equalTo("item.id", objitem.realmGet$id()).findAll();
            for (int i = 0; i < depositReferences.size(); i++) {
                if (depositReferences.get(i).realmGet$deopositItem() != null) {
                    Item item1 = depositReferences.get(i).realmGet$deopositItem();
                    realm.where(SalesLine.class).equalTo("item.id", item1.realmGet$id()).findAll().deleteAllFromRealm();
                }
            }
        }
        // The item is deleted last, because the queries above match on its id.
        objitem.deleteFromRealm();
    }

    /**
     * Fetches pre-order campaign headers page by page. Page 1 wipes both headers and lines first,
     * so a partial earlier run cannot leave stale rows. Later pages only add to what is already
     * stored.
     */
    private void syncPreOrderCampaigns(int page, int pageSize) {
        loadingText.setText(TranslationManager.translate(""));
        Response.Listener<JSONObject> listener = response -> {
            try {
                if (checkResponse(response)) {
                    response = trimResponse(response);
                    JSONObject responseBody = response.getJSONObject("responseBody");
                    JSONArray preOrders = responseBody.getJSONArray("preOrderCampaignHeaders");
                    boolean hasNextPage = responseBody.getBoolean("hasNextPage");
                    if (page == 1) {
                        //if first page all related data is cleared
                        realm.beginTransaction();
                        realm.where(PreOrderCampaignHeader.class).findAll().deleteAllFromRealm();
                        realm.where(PreOrderCampaignLine.class).findAll().deleteAllFromRealm();
                        realm.commitTransaction();
                    }

                    // The whole headers array of this page is handed to D0 inside a
                    // Realm.Transaction passed to G0.
                    realm.G0(realm -> realm.D0(PreOrderCampaignHeader.class, preOrders));


                    // The next page number comes from the local counter, not from the response.
                    // For example, page 1 with hasNextPage true requests pageNumber=2&pageSize=10.
                    if (hasNextPage) {
                        syncPreOrderCampaigns(page + 1, pageSize);
                    } else {
                        syncQueue.remove(0);
                        runNextSync();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                syncError(null);
            }
        };
        // Only the page number changes between calls, and the page size stays fixed at 10.
        ConnectionManager.getRequest("preorders" + "?pageNumber=" + page + "&pageSize=" + pageSize, listener, errorListener);
    }

    /**
     * Rebuilds deposit references from scratch. Each reference is linked to the stored original
     * item, deposit item and unit of measure, so these must already be stored locally when this
     * job runs.
     */
    private void syncDepositReferences() {
        loadingText.setText(TranslationManager.translate("GettingItemDepositReferences"));
        ConnectionManager.getRequest("depositreferences", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {
                        JSONArray depositReference = response.getJSONArray("responseBody");

                        // The old references are removed and committed in their own transaction
                        // before the loop, so a failure part-way leaves the table cleared or only
                        // partly filled.
                        realm.beginTransaction();
                        realm.where(DepositReference.class).findAll().deleteAllFromRealm();
                        realm.commitTransaction();

                        for (int i = 0; i < depositReference.length(); i++) {
                            JSONObject newDepositReference = depositReference.getJSONObject(i);

                            Item depositItem = realm.where(Item.class).equalTo("id", newDepositReference.getString("depositItemId")).findFirst();
                            Item originalItem = realm.where(Item.class).equalTo("id", newDepositReference.getString("itemId")).findFirst();
                            UnitOfMeasure unitOfMeasure = realm.where(UnitOfMeasure.class).equalTo("id",newDepositReference.getString("unitOfMeasureId")).findFirst();

                            // Rows whose original item, deposit item or unit of measure is not
                            // stored locally are dropped silently rather than saved with missing
                            // links.
                            if (depositItem == null || originalItem == null || unitOfMeasure == null) {
                                continue;
                            }

                            // Each reference is written in its own transaction. The lookups above
                            // happen outside it.
                            realm.beginTransaction();

                            DepositReference sDepositReference = new DepositReference();
                            sDepositReference.realmSet$UnitOfMeasure(unitOfMeasure);
                            sDepositReference.realmSet$item(originalItem);
                            sDepositReference.realmSet$deopositItem(depositItem);

                            sDepositReference.realmSet$id(newDepositReference.getString("id"));
                            sDepositReference.realmSet$unitOfMeasureCode(newDepositReference.getString("unitOfMeasureCode"));
                            sDepositReference.realmSet$itemId(newDepositReference.getString("itemId"));
                            sDepositReference.realmSet$depositItemId(newDepositReference.getString("depositItemId"));
                            sDepositReference.realmSet$unitOfMeasureId(newDepositReference.getString("unitOfMeasureId"));
                            sDepositReference.realmSet$depositQuantity(newDepositReference.getInt("depositQuantity"));
                            sDepositReference.realmSet$quantity(newDepositReference.getInt("quantity"));

                            realm.w0(sDepositReference);
                            realm.commitTransaction();

                        }

                        // The queue advances even if every row was skipped.
                        syncQueue.remove(0);
                        runNextSync();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    syncError(null);
                }
            }
        }, errorListener);
    }

    /**
     * Replaces all stored campaigns with the server list. The delete is committed before the new
     * array is handed to D0, so an error in between leaves no campaigns stored.
     */
    private void syncCampaigns() {
        loadingText.setText(TranslationManager.translate("GettingCampaigns"));
        ConnectionManager.getRequest("campaigns", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {
                        // Campaigns are always fully replaced; this request sends no lastSyncDate.
                        realm.beginTransaction();
                        realm.where(Campaign.class).findAll().deleteAllFromRealm();
                        realm.commitTransaction();

                        final JSONArray campaigns = response.getJSONArray("responseBody");

                        realm.G0(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.D0(Campaign.class, campaigns);
                            }
                        });

                        syncQueue.remove(0);
                        runNextSync();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    syncError(null);
                }
            }
        }, errorListener);
    }

    /**
     * Replaces all categories with the list for the current app code and language. The request is
     * built after the listener but sent at once.
     */
    private void syncCategories() {
        loadingText.setText(TranslationManager.translate("GettingCategories"));
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {
                        realm.beginTransaction();
                        realm.where(Category.class).findAll().deleteAllFromRealm();
                        realm.commitTransaction();

                        JSONArray stockData = response.getJSONArray("responseBody");

                        realm.G0(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.D0(Category.class, stockData);
                            }
                        });

                        syncQueue.remove(0);
                        runNextSync();
                    }
                } catch (Exception e) {
                    // No stack trace is printed here; the user only sees the default error
                    // message.
                    syncError(null);
                }
            }
        };
        // The language is sent with the request, so category names are stored in the language
        // chosen at startup.
        ConnectionManager.getRequest("categories?appCode=" + AppUtils.getAppCode() + "&language=" + language, listener, errorListener);
    }

    /**
     * Rebuilds barcode cross references. The old rows are deleted and the new ones written in one
     * transaction, which is committed only after the loop.
     */
    private void syncCrossReferences() {
        loadingText.setText(TranslationManager.translate("GettingItemCrossReferences"));
        ConnectionManager.getRequest("crossreferences", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {
                        JSONArray crossReference = response.getJSONArray("responseBody");

                        realm.beginTransaction();

                        realm.where(CrossReference.class).findAll().deleteAllFromRealm();

                        for (int i = 0; i < crossReference.length(); i++) {
                            JSONObject newCrossReference = crossReference.getJSONObject(i);

                            String barcode = newCrossReference.getString("barcode");
                            String unitOfMeasureCode = newCrossReference.getString("unitOfMeasureCode");
                            String itemId = newCrossReference.getString("itemId");
                            Item item = realm.where(Item.class).equalTo("id",itemId).equalTo("isDeleted",false).findFirst();

                            // Skips rows with an empty barcode and rows whose item is missing
                            // locally or marked deleted. Items flagged by syncDeletedItems
                            // therefore get no new barcodes.
                            if (barcode.equals("") || item == null || unitOfMeasureCode == null) {
                                continue;
                            }

                            CrossReference sCrossReference = new CrossReference(item, unitOfMeasureCode);
                            sCrossReference.realmSet$barcode(barcode);
                            realm.S0(sCrossReference);
                        }

                        // If an exception is thrown before this point, syncError cancels the
                        // transaction, so none of it is written.
                        realm.commitTransaction();

                        syncQueue.remove(0);
                        runNextSync();
                    }
                } catch (Exception e) {
                    syncError(null);
                }
            }
        }, errorListener);
    }

    /**
     * Pulls customers changed since the stored lastSyncDate, 100 per page, and shows progress from
     * itemPageCount. The guard against 0 keeps the percentage from dividing by zero.
     */
    private void syncCustomers(int pageNumber) {
        if (itemPageCount == 0) itemPageCount = 1;
        // Integer percentage of pages already done. For example, if the last response gave
        // pageCount 4, itemPageCount is 5, and page 3 shows (2*100)/5 = 40.
        int percent = ((pageNumber - 1) * 100) / itemPageCount;
        loadingText.setText(TranslationManager.translate("GettingCustomers") + " % " + percent);

        Response.Listener<JSONObject> listener = (Response.Listener<JSONObject>) response -> {
            try {
                if (checkResponse(response)) {
                    response = trimResponse(response);
                    JSONObject responseBody = response.getJSONObject("responseBody");
                    Boolean hasNextPage = responseBody.getBoolean("hasNextPage");
                    // One is added to the reported page count here, unlike in syncItems and
                    // syncLastPrices.
                    itemPageCount = responseBody.getInt("pageCount") + 1;
                    int currentPage = responseBody.getInt("pageNumber");
                    JSONArray customers = responseBody.getJSONArray("customers");
                    // The page's customers are handed to a CustomerInsertTransaction, which
                    // receives this listener and the array.
                    realm.G0(new CustomerInsertTransaction(this, customers));

                    if (hasNextPage) {
                        syncCustomers(currentPage + 1);
                    } else {
                        syncQueue.remove(0);
                        runNextSync();
                    }
                }else
                {
                    // Reached after checkResponse has already called syncError with the server
                    // message, so a second error dialog is shown with the same text.
                    String message = response.getString("message");
                    dialogManager.showError(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                syncError(null);
            }
        };


        // An empty stored lastSyncDate is sent as an empty parameter, which checkForUpdates uses
        // to ask for the full data set.
        ConnectionManager.getRequest("customers?pageNumber=" + String.valueOf(pageNumber) + "&pageSize=100&lastSyncDate=" + AppUtils.getSyncStatusValue("lastSyncDate", ""), listener, errorListener);
    }

    /**
     * Marks the items the server reports as deleted since the last sync. They are only flagged
     * here; checkDelete removes them and their dependent rows at the end of the run.
     */
    private void syncDeletedItems() {
        loadingText.setText(TranslationManager.translate("GettingItems"));

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {
                        JSONArray responseJsonArray = response.getJSONArray("responseBody");
                        realm.beginTransaction();
                        for (int i = 0; i < responseJsonArray.length(); i++) {
                            // The response is a plain array of id strings. Ids with no local item
                            // are skipped.
                            Item result = realm.where(Item.class).equalTo("id", responseJsonArray.getString(i)).findFirst();
                            if(result!=null)
                            {
                                result.realmSet$isDeleted(true);
                                realm.w0(result);
                            }

                        }
                        realm.commitTransaction();

                        syncQueue.remove(0);
                        runNextSync();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    syncError(null);
                }
            }
        };

        ConnectionManager.getRequest("items/deleted?lastSyncDate=" + AppUtils.getSyncStatusValue("lastSyncDate", ""), listener, errorListener);

    }

    /**
     * Updates the stock status and quantity of items that are already stored, 50 per page.
     * Inventory rows for unknown items are ignored, so this job relies on items having been stored
     * first.
     */
    private void syncInventory(int pageNumber) {
        // No zero guard here: inventoryPageCount starts at 100 and is replaced by the server page
        // count after each page.
        int percent = ((pageNumber - 1) * 100) / inventoryPageCount;
        loadingText.setText(TranslationManager.translate("GettingInventory") + " % " + percent);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {
                        JSONObject responseBody = response.getJSONObject("responseBody");
                        Boolean hasNextPage = responseBody.getBoolean("hasNextPage");
                        inventoryPageCount = responseBody.getInt("pageCount");
                        int currentPage = responseBody.getInt("pageNumber");
                        JSONArray items = responseBody.getJSONArray("items");

                        realm.beginTransaction();
                        Item item;

                        for (int i = 0, n = items.length(); i < n; i++) {
                            JSONObject object = (JSONObject) items.get(i);

                            item = realm.where(Item.class).equalTo("id", object.getString("id")).findFirst();

                            // The flag and quantity are overwritten even when they are unchanged,
                            // so the last page wins when an item appears twice.
                            if (null != item) {
                                item.realmSet$inventoryStatus(object.getInt("inventoryStatus"));
                                item.realmSet$inventoryQuantity(object.getInt("inventoryQuantity"));
                                realm.w0(item);
                            }
                        }
                        realm.commitTransaction();

                        if (hasNextPage) {
                            syncInventory(currentPage + 1);
                        } else {
                            syncQueue.remove(0);
                            runNextSync();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    syncError(null);
                }
            }
        };

        // Unlike the other paged jobs, this sends the lastSyncDate field rather than the stored
        // value, so a reset in checkForUpdates takes effect here too.
        ConnectionManager.getRequest("items/inventory?pageNumber=" + String.valueOf(pageNumber) + "&pageSize=50" + "&lastSyncDate=" + lastSyncDate, listener, errorListener);
    }

    /**
     * Pulls items changed since the stored lastSyncDate, 100 per page, without items the server
     * flags as deleted. The string fields are trimmed before they are stored.
     */
    private void syncItems(int pageNumber) {
        if (itemPageCount == 0) itemPageCount = 1;
        // For example, a previous pageCount of 4 with page 3 shows (2*100)/4 = 50.
        int percent = ((pageNumber - 1) * 100) / itemPageCount;
        StringBuilder builder = new StringBuilder(TranslationManager.translate("GettingItems")).append(" % ").append(percent);
        loadingText.setText(builder);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {
                        response = trimResponse(response);

                        JSONObject responseBody = response.getJSONObject("responseBody");
                        Boolean hasNextPage = responseBody.getBoolean("hasNextPage");
                        // This overwrites the value syncCustomers left, so the percentage restarts
                        // from the item totals.
                        itemPageCount = responseBody.getInt("pageCount");
                        int currentPage = responseBody.getInt("pageNumber");
                        JSONArray items = responseBody.getJSONArray("items");

                        realm.G0(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.D0(Item.class, items);
                            }
                        });

                        if (hasNextPage) {
                            syncItems(currentPage + 1);
                        } else {
                            syncQueue.remove(0);
                            runNextSync();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    syncError(null);
                }
            }
        };
        // The whole items array of each page is handed to D0 inside a Realm.Transaction passed to
        // G0 before the next page is requested.
        ConnectionManager.getRequest("items?pageNumber=" + String.valueOf(pageNumber) + "&pageSize=100&lastSyncDate=" + AppUtils.getSyncStatusValue("lastSyncDate", "") + "&excludeDeletedItems=true", listener, errorListener);
    }

    /**
     * Pulls last sold prices, 3000 per page, only when the app setting itemLastPriceType is
     * non-zero. checkDelete later uses these prices to set soldToCustomer.
     */
    private void syncLastPrices(int pageNumber) {
        if (itemPageCount == 0) itemPageCount = 1;
        int percent = ((pageNumber - 1) * 100) / itemPageCount;
        StringBuilder builder = new StringBuilder(TranslationManager.translate("GettingLastPrices")).append(" % ").append(percent);
        loadingText.setText(builder);

        Response.Listener<JSONObject> listener = (Response.Listener<JSONObject>) response -> {
            try {
                if (checkResponse(response)) {
                    JSONObject responseBody = response.getJSONObject("responseBody");
                    Boolean hasNextPage = responseBody.getBoolean("hasNextPage");
                    itemPageCount = responseBody.getInt("pageCount");
                    int currentPage = responseBody.getInt("pageNumber");
                    final JSONArray lastPrices = responseBody.getJSONArray("prices");
                    realm.G0(realm -> realm.D0(LastPrice.class, lastPrices));
                    if (hasNextPage) {
                        syncLastPrices(currentPage + 1);
                    } else {
                        syncQueue.remove(0);
                        runNextSync();
                    }
                }
            } catch (Exception e) {
                // As in the other jobs, a parse failure here stops the sync.
                e.printStackTrace();
                syncError(null);
            }
        };
        // With itemLastPriceType 0, no request is made and the job is removed at once. The
        // progress text above has already been shown.
        if (AppUtils.getAppSetting().itemLastPriceType != 0) {
            ConnectionManager.getRequest("items/lastprices?pageNumber=" + String.valueOf(pageNumber) + "&pageSize=3000&lastSyncDate=" + AppUtils.getSyncStatusValue("lastSyncDate", ""), listener, errorListener);
        } else {
            syncQueue.remove(0);
            runNextSync();
        }
    }

    /**
     * Loads the ids of liked items and hands them to applyLikedItems, which also advances the
     * queue.
     */
    private void syncLikedItems() {
        loadingText.setText(TranslationManager.translate("Loading"));

        ConnectionManager.getRequest("items/likes", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {
                        JSONArray arr = response.getJSONArray("responseBody");

                        if (arr != null) {
                            // Server ids are copied into a String array because applyLikedItems
                            // filters with an in query over these ids.
                            String[] likedItemIds = new String[arr.length()];

                            for (int i = 0; i < arr.length(); i++) {
                                likedItemIds[i] = arr.getString(i);
                            }

                            // Apply liked items
                            applyLikedItems(likedItemIds);
                        } else {
                            // No liked items

                            // Jobs are done
                            // Remove from queue
                            syncQueue.remove(0);
                            runNextSync();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    syncError(e.getLocalizedMessage());
                }
            }
        }, errorListener);
    }

    /**
     * Stores translations without clearing the old ones first. They reach TranslationManager only
     * when checkDelete reloads them at the end of the run.
     */
    private void syncTranslations() {
        loadingText.setText(TranslationManager.translate("GettingTranslations"));

        ConnectionManager.getRequest("translations", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {
                        final JSONArray translations = response.getJSONArray("responseBody");

                        realm.G0(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.D0(Translation.class, translations);
                            }
                        });

                        syncQueue.remove(0);
                        runNextSync();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    syncError(null);
                }
            }
        }, errorListener);
    }

    /**
     * Only queued when the logged-in user is a multi-user account. It replaces every stored user
     * without an account with the parsed server list.
     */
    private void syncUsersWithoutAccount() {
        loadingText.setText(TranslationManager.translate(""));

        ConnectionManager.getRequest("Account/multiUsers", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {

                        JSONArray userResponse = response.getJSONArray("responseBody");
                        // The delete and the insert share one transaction, so a parse failure
                        // before the commit is cancelled by syncError.
                        realm.beginTransaction();
                        realm.where(UserWithoutAccount.class).findAll().deleteAllFromRealm();
                        realm.x0(UserWithoutAccount.parseFromJson(userResponse.toString()));
                        realm.commitTransaction();

                        syncQueue.remove(0);
                        runNextSync();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    syncError(null);
                }
            }
        }, errorListener);
    }

    /**
     * Trims every string value in place and recurses into nested objects and into arrays of
     * objects. The object passed in is changed and returned.
     */
    @Nonnull
    private JSONObject trimResponse(@Nonnull JSONObject response) {
        Iterator<String> keys = response.keys();

        while (keys.hasNext()) {
            String key = keys.next();

            try {
                Object object = response.get(key);

                // Only values stored directly under a key are trimmed; strings that sit inside
                // arrays are left as they are.
                if (object instanceof String) {
                    response.put(key, ((String) object).trim());
                    continue;
                }

                if (object instanceof JSONObject) {
                    trimResponse((JSONObject) object);
                    continue;
                }

                if (object instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) object).length(); i++) {
                        // An element that is not an object makes getJSONObject throw. The catch
                        // below then skips the rest of that array and moves on to the next key.
                        trimResponse(((JSONArray) object).getJSONObject(i));
                    }
                }
            } catch (Exception ignored) {

            }
        }

        return response;
    }

    /**
     * Final step of a successful sync, all inside one transaction. It drops units with no code,
     * removes deleted or unusable items with their dependents, and recomputes item links and
     * search data. It also drops empty sales headers, updates category visibility and fills
     * missing customer search data. Afterwards it reloads translations and finishes with
     * RESULT_OK.
     */
    void checkDelete() {
        realm.beginTransaction();
        RealmResults<Item> itemList = realm.where(Item.class).findAll();
        RealmResults<UnitOfMeasure> ulunitOfMeasures = realm.where(UnitOfMeasure.class).findAll();

        // Units whose code is null or empty are removed before items are checked, so the unit
        // lookups below cannot pick them.
        for (UnitOfMeasure singleUnitOfMeasures : ulunitOfMeasures) {
            if (singleUnitOfMeasures.realmGet$code() == null) {
                singleUnitOfMeasures.deleteFromRealm();
            } else {
                if (singleUnitOfMeasures.realmGet$code().isEmpty()) {
                    singleUnitOfMeasures.deleteFromRealm();
                }
            }
        }

        for (Item objitem : itemList) {

            // Items flagged by syncDeletedItems and items with an empty base unit code are removed
            // together with their sales lines and cross references.
            if (objitem.realmGet$isDeleted()) {
                deleteItem(objitem);
            } else if (objitem.realmGet$baseUnitOfMeasure().isEmpty()) {
                deleteItem(objitem);
            } else {
                objitem.realmSet$soldToCustomer(false);
                // soldToCustomer is cleared first and set again only when a LastPrice exists for
                // the selected customer and this item. When isAppTypeOne returns true, every item
                // stays false.
                if (!AppUtils.isAppTypeOne()) {
                    LastPrice lastPrice = realm.where(LastPrice.class).equalTo("customerId", AppUtils.getSelectedCustomer().realmGet$id()).equalTo("itemId", objitem.realmGet$id()).findFirst();
                    if (lastPrice != null) {
                        objitem.realmSet$soldToCustomer(true);
                    }
                }


                // The unit objects are resolved again from the units stored now. An item whose
                // sales or base unit cannot be resolved is deleted instead of being kept with a
                // missing link.
                objitem.realmSet$objSalesunitOfMeasure(objitem.getSalesUnitOfMeasureForUpdate());
                objitem.realmSet$objBaseUnitOfMeasure(objitem.getBaseUnitOfMeasureForUpdate());
                if (objitem.realmGet$objSalesunitOfMeasure() == null || objitem.realmGet$objBaseUnitOfMeasure() == null) {
                    deleteItem(objitem);
                } else {
                    objitem.setSearch();
                }
                realm.w0(objitem);
            }
        }

        // Sales headers left with no lines, for example after deleteItem removed them, are
        // deleted.
        RealmResults<SalesHeader> salesHeaders = realm.where(SalesHeader.class).findAll();
        for (SalesHeader salesHeader : salesHeaders) {
            if (salesHeader.realmGet$lines().size() <= 0) {
                salesHeader.deleteFromRealm();
            }
        }


        RealmResults<Category> itemcategories = realm.where(Category.class).findAll();
        for (Category category : itemcategories) {
            // A category with items is shown, and one with neither items nor subcategories is
            // hidden. A category with subcategories but no items keeps its current flag.
            if (category.getItems(realm).size() != 0) {
                category.realmSet$isHidden(false);
            } else {
                if (category.getSubCategorySize(realm) == 0) {
                    category.realmSet$isHidden(true);
                }
            }
        }


        // Only customers without search data are updated. A failure on one customer is logged and
        // does not stop the others or the commit.
        for (Customer customer : Customer.getCustomers(realm)) {
            if (customer.realmGet$search() == null) {
                try {
                    customer.setSearch();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

            }
        }
        // Runs inside the same transaction, before the commit.
        KotlinUtils.checkCampaignLineAccordingOrderDate(realm);
        realm.commitTransaction();

        // Loaded after the commit, so the translations stored in this run are what the app uses
        // next.
        TranslationManager.loadTranslations(realm);

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Check sync services response
     *
     * @param response API response
     * @return boolean
     */
    @Override
    public Boolean checkResponse(JSONObject response) {
        // Returns true only when success is true. On false, a missing field or a parse error, it
        // has already shown the error through syncError, so callers just stop the chain.
        try {
            Boolean success = response.getBoolean("success");
            if (!success) {
                syncError(response.getString("message"));
                return false;
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();

            syncError(null);
            return false;
        }
    }

    /**
     * Asks the server which jobs are needed since the last sync and makes them the new queue. A
     * change of user or language forces a full download by clearing lastSyncDate first.
     */
    public void checkForUpdates() {
        String lastSyncLanguage, lastSyncUserId;
        // The list is replaced rather than cleared, which also drops the check entry that led
        // here.
        syncQueue = new ArrayList<String>();

        loadingText.setText(TranslationManager.translate("CheckingForUpdates"));

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {
                        JSONArray arr = response.getJSONArray("responseBody");

                        // Job names keep the server's order, and runNextSync runs them in that
                        // order.
                        for (int i = 0; i < arr.length(); i++) {
                            syncQueue.add(arr.getString(i));
                        }

                        // Added last, so account-less users are refreshed after everything the
                        // server asked for.
                        if (AppUtils.getUser().isMultiUserAccount) {
                            syncQueue.add("UsersWithoutAccount");
                        }

                        runNextSync();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    syncError(TranslationManager.translate("NotConnectedToInternetError"));
                }
            }
        };
        // The "null" defaults apply when no sync has been stored yet, so on a first run the
        // comparison below normally differs and the stored lastSyncDate is cleared.
        lastSyncUserId = AppUtils.getSyncStatusValue("lastSyncUserId", "null") ;
        lastSyncLanguage = AppUtils.getSyncStatusValue("lastSyncLanguage", "null");

        if (!lastSyncUserId.equals(AppUtils.getUser().id) || !lastSyncLanguage.equals(language)) {
            //Farkli bir kullanici kullanilmaya baslandi ; tum stok indirilmeli. LastSyncDate Sifirlandi
            AppUtils.saveSyncStatus("lastSyncDate", "");
            lastSyncDate = "";
        }

        // After a reset the stored value is empty, so the server is asked with an empty
        // lastSyncDate.
        ConnectionManager.getRequest("Sync/check?lastSyncDate=" + AppUtils.getSyncStatusValue("lastSyncDate", ""), listener, errorListener);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synchronizer);

        language = EdafApplication.getSelectedLanguage();
        loadingText = findViewById(R.id.txtloading);
        // Locks the current orientation for the whole synchronization.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        syncQueue = new ArrayList<String>();
        // Taken before any request, so data that changes on the server while this run is in
        // progress falls inside the next run's window.
        syncTimestamp = System.currentTimeMillis() / 1000;
        // The queue starts with the auto-print check and then check; the second entry is what
        // loads the real job list from the server.
        syncQueue.add("checkAutoPrintDocuments");
        syncQueue.add("check");
        try {
            lastSyncDate = AppUtils.getSyncStatusValue("lastSyncDate", "");
        } catch (Exception ex) {
            ex.printStackTrace();
            // The sync is not started when the stored status cannot be read; only this dialog is
            // shown.
            dialogManager.showDialog("Database Hatası", "Database hatası, lütfen uygulamayı kaldırıp tekrar yükleyin");
            return;
        }


        runNextSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * super is not called, so the back key does nothing and the queue cannot be left half done.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * Ends the sync with an error dialog. An open transaction is cancelled first so the Realm is
     * not left in a write. A null message becomes AppUtils.defaultErrorMessage.
     */
    void syncError(@Nullable String message) {
        if (realm.isInTransaction()) realm.cancelTransaction();
        if (message == null) message = AppUtils.defaultErrorMessage;
        final String messageCopy = message;

        dialogManager.showError(messageCopy);
        // The activity finishes only when the user confirms the dialog.
        dialogManager.positiveButton.setOnClickListener(view -> {
            dialogManager.dismiss();

            // The session case is found by comparing the text with the translated session message,
            // so only errors shown with that exact text log the user out.
            if (messageCopy.equals(TranslationManager.translate("SessionEndedPleaseLogin"))) {
                AppUtils.setPreference("accessToken", ""); // accessToken sifirlaniyor
                ConnectionManager.setAccessToken("");
                AppUtils.setPreference("user", "");
                AppUtils.clearUserAnalytics();
                AppUtils.user = null;
                AppUtils.setSelectedCustomer(null);
                AppUtils.setAppSetting(null);
                Location_Manager.enabled = false;
                System.gc();
                // Result code 1 signals the caller that the login state was cleared.
                setResult(1);
            } else {
                // Every other error returns RESULT_CANCELED; the sync status is not saved, so the
                // next run uses the old lastSyncDate again.
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        });
    }
}
