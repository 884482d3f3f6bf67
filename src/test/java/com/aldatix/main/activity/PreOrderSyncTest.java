/*
 * Robolectric tests of how the sync stores pre-order campaign headers and lines in Realm, run
 * against the Backend rule's server. Each test either runs the first sync after login and then
 * changes server records before an update, or changes order-period dates first. It then compares
 * the stored lines as sorted "header/line/item" keys. The update is a SyncActivity started without
 * an intent, as the private update helper does.
 */
package com.aldatix.main.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.aldatix.Backend;
import com.aldatix.EdafApplication;
import com.aldatix.models.PreOrderCampaignHeader;
import com.aldatix.models.PreOrderCampaignLine;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.realm.Realm;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pre-order campaigns as the sync stores them: one download path (SyncActivity's), expired lines dropped. */
@RunWith(RobolectricTestRunner.class)
public class PreOrderSyncTest {
    @Rule
    public final Backend backend = new Backend();

    /**
     * Builds one "headerNo/lineNo/itemId" key per stored line and sorts the keys, so the
     * assertions can compare against fixed lists whatever order Realm returns.
     */
    private static List<String> lines(Realm realm) {
        return realm.where(PreOrderCampaignLine.class).findAll().stream()
                .map(l -> l.getHeaderNo() + "/" + l.getLineNo() + "/" + l.getItemId()).sorted().collect(Collectors.toList());
    }

    /**
     * Waits through backend.await until the activity finishes and then requires RESULT_OK, so a
     * failed update fails here rather than at the later count checks.
     */
    private void update() {
        SyncActivity update = Robolectric.buildActivity(SyncActivity.class).setup().get(); // as the menu's update starts it
        backend.await(update::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
    }

    @Test
    public void syncStoresTheServedCampaignsWithTheirLinesAndAnUpdateReplacesThem() {
        LoginActivity login = backend.logIn("sales", "sales123");
        backend.sync(login, backend.started(login));
        Realm realm = EdafApplication.getRealm();
        // Sorting by sortOrder makes this check the order the campaigns were served in, not only
        // the set of numbers.
        assertEquals(List.of("PO-2026-01", "PO-2026-02"), realm.where(PreOrderCampaignHeader.class).sort("sortOrder").findAll()
                .stream().map(PreOrderCampaignHeader::getNo).collect(Collectors.toList()));
        assertEquals(List.of("PO-2026-01/10000/1006", "PO-2026-01/20000/1002", "PO-2026-02/10000/1003"), lines(realm));

        // The server clock now returns epoch seconds 60 ahead of the wall clock before the records
        // are edited, so the update is expected to see these edits as newer than the first sync.
        backend.server.setClock(() -> System.currentTimeMillis() / 1000 + 60);
        JsonObject summer = backend.server.record("preorderCampaigns", "PO-2026-01");
        summer.getAsJsonArray("preOrderCampaignLines").remove(0);
        backend.server.upsert("preorderCampaigns", summer);
        JsonObject christmas = backend.server.record("preorderCampaigns", "PO-2026-02");
        // An inactive campaign is expected to disappear with its line on update, leaving one
        // header and one line.
        christmas.addProperty("active", false);
        backend.server.upsert("preorderCampaigns", christmas);
        update();
        assertEquals(1, realm.where(PreOrderCampaignHeader.class).count());
        assertEquals(List.of("PO-2026-01/20000/1002"), lines(realm));
    }

    @Test
    public void linesOutsideTheirOrderPeriodAreDroppedAtTheEndOfTheSync() {
        JsonObject summer = backend.server.record("preorderCampaigns", "PO-2026-01");
        JsonArray two = summer.getAsJsonArray("preOrderCampaignLines");
        // Dates are relative to today and written as ISO "yyyy-MM-ddT00:00:00" strings, so the
        // test holds on any day it runs.
        LocalDate today = LocalDate.now();
        two.get(0).getAsJsonObject().addProperty("orderDateEnd", today.minusDays(1) + "T00:00:00"); // ended yesterday
        // Only this line's start moves, to yesterday, which puts it inside its period; it is the
        // one line kept.
        two.get(1).getAsJsonObject().addProperty("orderDateStart", today.minusDays(1) + "T00:00:00");
        backend.server.upsert("preorderCampaigns", summer);
        JsonObject christmas = backend.server.record("preorderCampaigns", "PO-2026-02");
        christmas.getAsJsonArray("preOrderCampaignLines").get(0).getAsJsonObject()
                .addProperty("orderDateStart", today.plusDays(1) + "T00:00:00"); // not open yet
        backend.server.upsert("preorderCampaigns", christmas);

        LoginActivity login = backend.logIn("sales", "sales123");
        backend.sync(login, backend.started(login));
        // Of the three served lines, the one that ended yesterday and the one that opens tomorrow
        // must be gone after the first sync.
        assertEquals(List.of("PO-2026-01/20000/1002"), lines(EdafApplication.getRealm()));
    }
}
