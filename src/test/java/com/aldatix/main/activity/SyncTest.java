/*
 * Robolectric tests of SyncActivity against the Backend rule's server: a first sync after login,
 * an update started without an intent, and syncs that fail. The first test samples the loading
 * label on every await poll to catch progress text. It then checks that each dataset has a
 * completed SyncStatus and that the Realm tables are filled. The update test shows that a local
 * edit survives when only a server record changed, and that a failing update keeps stored rows.
 * The last test runs the same request twice, once against bad data and once with the server
 * stopped.
 */
package com.aldatix.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.aldatix.Backend;
import com.aldatix.EdafApplication;
import com.aldatix.models.Campaign;
import com.aldatix.models.Category;
import com.aldatix.models.CrossReference;
import com.aldatix.models.Customer;
import com.aldatix.models.DepositReference;
import com.aldatix.models.Item;
import com.aldatix.models.LastPrice;
import com.aldatix.models.PreOrderCampaignHeader;
import com.aldatix.models.SyncStatus;
import com.aldatix.models.Translation;
import com.aldatix.shared.utils.AppUtils;
import com.baktat.blgstuttgart.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public final Backend backend = new Backend();

    @Test
    public void firstSyncStoresEveryDatasetPageByPageAndShowsProgress() {
        LoginActivity login = backend.logIn("sales", "sales123");
        IntentForResult request = backend.started(login);
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, request.intent).setup().get();
        TextView state = sync.findViewById(R.id.tvLoadingState);
        List<String> shown = new ArrayList<>();
        // ArrayList.add always returns true, so the label is recorded on each poll and only
        // isFinishing decides when waiting ends.
        backend.await(() -> shown.add(state.getText().toString()) && sync.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());
        // At least one sampled label must match "<text> % <digits>", meaning a percentage was
        // shown at some point during the sync.
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches(".+ % \\d+")));

        Realm realm = EdafApplication.getRealm();
        // Each dataset needs a SyncStatus row keyed by syncId whose completedDate is above zero; a
        // failure names the dataset.
        for (String dataset : new String[] {"items", "categories", "campaigns", "preorderCampaigns", "crossReferences",
                "translations", "depositReferences", "customers", "inventory", "deletedItems", "lastPrices", "userLikedItems"}) {
            SyncStatus done = realm.where(SyncStatus.class).equalTo("syncId", dataset).findFirst();
            assertTrue(dataset, done != null && done.getCompletedDate() > 0);
        }
        assertEquals(8, realm.where(Item.class).count()); // 8 live items of the seed, in pages of 4
        assertEquals(2, realm.where(Item.class).equalTo("isLiked", true).count());
        // These tables are only required to be non-empty, not to hold exact counts.
        for (Class<? extends io.realm.RealmModel> table : List.of(Category.class, Campaign.class, PreOrderCampaignHeader.class,
                CrossReference.class, Translation.class, DepositReference.class, Customer.class, LastPrice.class)) {
            assertTrue(table.getSimpleName(), realm.where(table).count() > 0);
        }
    }

    @Test
    public void updateFetchesOnlyWhatChanged() {
        LoginActivity login = backend.logIn("sales", "sales123");
        backend.sync(login, backend.started(login));
        Realm realm = EdafApplication.getRealm();
        // Item 1002 is renamed only locally and is not touched on the server, so the update must
        // leave it alone; refetching every item would overwrite the name.
        realm.executeTransaction(r -> r.where(Item.class).equalTo("id", "1002").findFirst().name = "kept locally");
        JsonObject water = backend.server.record("items", "1001");
        water.addProperty("name", "Still Water 0.7 l");
        // The clock runs 60 seconds ahead before the upsert, so the water change is expected to
        // count as newer than the first sync.
        backend.server.setClock(() -> System.currentTimeMillis() / 1000 + 60);
        backend.server.upsert("items", water);

        SyncActivity update = Robolectric.buildActivity(SyncActivity.class).setup().get(); // as the main menu's update starts it
        backend.await(update::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        assertEquals("Still Water 0.7 l", realm.where(Item.class).equalTo("id", "1001").findFirst().name);
        assertEquals("kept locally", realm.where(Item.class).equalTo("id", "1002").findFirst().name);

        JsonObject barcode = backend.server.record("crossReferences", "CR-1"); // an update that fails keeps what was stored
        // Without unitOfMeasureCode the update fails, as the error dialog awaited below shows; the
        // clock moves to 120 seconds so this change is newer than the previous update.
        barcode.remove("unitOfMeasureCode");
        backend.server.setClock(() -> System.currentTimeMillis() / 1000 + 120);
        backend.server.upsert("crossReferences", barcode);
        // Clears Robolectric's record of shown dialogs, so an earlier dialog cannot satisfy the
        // wait below.
        ShadowDialog.reset();
        Robolectric.buildActivity(SyncActivity.class).setup();
        backend.await(() -> Backend.dialogText().contains(AppUtils.defaultErrorMessage));
        // The count stays at the 10 cross references stored before the failing update.
        assertEquals(10, realm.where(CrossReference.class).count());
    }

    @Test
    public void aFailedSyncReturnsCanceledWithTheMessage() {
        // Campaign CMP-9 with the non-numeric campaignPrice "free" is upserted before login, so
        // the first sync fails on it.
        backend.server.upsert("campaigns", JsonParser.parseString("{\"id\": \"CMP-9\", \"campaignPrice\": \"free\"}").getAsJsonObject());
        LoginActivity login = backend.logIn("sales", "sales123");
        Intent request = backend.started(login).intent;
        // Attempt 0 fails on the bad campaign and attempt 1 on the stopped server, reusing the
        // same Intent. Both must show the default error message and end with RESULT_CANCELED.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (attempt == 1) backend.server.stop(); // the server gone: the transport failure ends it the same way
            ShadowDialog.reset();
            SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, request).setup().get();
            backend.await(() -> Backend.dialogText().contains(AppUtils.defaultErrorMessage));
            // The activity is checked as finishing only after OK is clicked on the error dialog.
            ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
            assertTrue(sync.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(sync).getResultCode());
        }
    }
}
