/*
 * A Robolectric test of DBMaintainer.deleteExpiredOrders on a per-user Realm opened through
 * SalesOrderStorageTest's signIn helper. It seeds one item and four orders of chosen ages and
 * statuses, runs the deletion, idles the main looper, and then checks which headers and lines
 * remain and what the DBMaintenanceOperationStatus row recorded.
 */
package com.aldatix.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.aldatix.EdafApplication;
import com.aldatix.models.DBMaintenanceOperationStatus;
import com.aldatix.models.Item;
import com.aldatix.models.SalesHeader;
import com.aldatix.models.SalesLine;
import com.aldatix.models.SalesOrderStorageTest;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBMaintainerTest {

    @Test
    public void deleteExpiredOrdersRemovesArchivedOrdersOlderThan31DaysWithTheirLines() throws Exception {
        // Resets Realm's default configuration before signIn opens the user's Realm, as
        // SalesOrderStorageTest does before each of its tests.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().build());
        SalesOrderStorageTest.signIn("DBM", 0);
        Realm realm = EdafApplication.getRealm();
        JSONArray items = SalesOrderStorageTest.seedItems("1002");
        realm.executeTransaction(r -> {
            r.createOrUpdateAllFromJson(Item.class, items);
            Item juice = r.where(Item.class).findFirst();
            // "old" is the only order with a line, so a SalesLine count of zero afterwards shows
            // that lines go with their header.
            SalesHeader old = order("old", 40, SalesHeader.Status.OrderArchived);
            old.lines.add(SalesLine.initWithItem(juice, juice.getSalesUnitOfMeasure(), 10000, 1));
            r.copyToRealmOrUpdate(old);
            // Ages straddle the cutoff: archived orders at 40 and 32 days go and the one at 30
            // days stays. A 40-day order that is Parked stays, because status matters as well as
            // age.
            r.copyToRealmOrUpdate(order("old2", 32, SalesHeader.Status.OrderArchived));
            r.copyToRealmOrUpdate(order("recent", 30, SalesHeader.Status.OrderArchived));
            r.copyToRealmOrUpdate(order("parked", 40, SalesHeader.Status.Parked));
        });

        DBMaintainer.deleteExpiredOrders();
        // Runs whatever is posted to the main looper, so the assertions see the deletion and its
        // status row complete.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> left = new ArrayList<>();
        for (SalesHeader h : realm.where(SalesHeader.class).sort("id").findAll()) left.add(h.id);
        assertEquals(Arrays.asList("parked", "recent"), left);
        assertEquals(0, realm.where(SalesLine.class).count());
        DBMaintenanceOperationStatus status = realm.where(DBMaintenanceOperationStatus.class).findFirst();
        // Matches the two deleted headers, old and old2.
        assertEquals(2, status.getTotalObjectCount());
        assertTrue(status.getEndDate() >= status.getStartDate());
    }

    /** An order as the basket makes it, dated that many days back. */
    private static SalesHeader order(String id, int daysAgo, SalesHeader.Status status) {
        SalesHeader header = BasketManager.createSalesHeader();
        header.id = id;
        header.status = status.getValue();
        // daysAgo times 86,400,000 ms per day is computed as a long; for 40 days that is
        // 3,456,000,000, past the int range.
        header.date = new Date(System.currentTimeMillis() - daysAgo * 86_400_000L);
        return header;
    }
}
