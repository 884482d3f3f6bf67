/*
 * Robolectric tests of the Realm storage: the per-user database opened at sign-in and reopened
 * after a reset, basket orders with their totals, and item import from JSON. signIn follows the
 * login path: it sets the app code and settings, logs in a seed user, stores the user id and
 * initialises that user's Realm, which EdafApplication.getRealm then returns. seed and seedItems
 * read stubs/salesapi/seed.json and are public so that other test classes reuse them. Each test
 * signs in under its own app code, so each gets its own Realm file.
 */
package com.aldatix.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.aldatix.EdafApplication;
import com.aldatix.managers.BasketManager;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.utils.RealmConfigHelper;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Realm jobs: the per-user database opened at login, the basket's order, and the item import of the sync. */
@RunWith(RobolectricTestRunner.class)
public class SalesOrderStorageTest {

    /** The app as a fresh process finds it: Realm.init's default configuration. */
    @Before
    public void freshStart() {
        // The restart test calls this again part-way through; getRealm must still return the
        // user's own Realm after the default configuration is replaced.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().build());
    }

    @Test
    public void loginOpensTheUsersOwnRealmAndARestartReopensIt() throws Exception {
        // Before any sign-in, getRealm has no Realm to return.
        assertNull(EdafApplication.getRealm());

        User user = signIn("CFG", 0);
        Realm realm = EdafApplication.getRealm();
        // The file name joins the app code, the user id and the fixed "v1_7.realm" suffix.
        assertEquals("CFG" + user.id + "v1_7.realm", realm.getConfiguration().getRealmFileName());
        byte[] key = realm.getConfiguration().getEncryptionKey();
        JSONArray customers = seed().getJSONArray("customers");
        realm.executeTransaction(r -> r.createOrUpdateAllFromJson(Customer.class, customers));
        // Closed before the simulated restart, so the customer found afterwards must come from the
        // reopened file.
        realm.close();

        freshStart();
        realm = EdafApplication.getRealm();
        assertEquals("CFG" + user.id + "v1_7.realm", realm.getConfiguration().getRealmFileName());
        // The key is the same after the restart, which is what lets the file open again with its
        // customer.
        assertArrayEquals(key, realm.getConfiguration().getEncryptionKey());
        assertNotNull(Customer.getCustomer(realm, "C10001"));

        // Seed user 4 under the same app code gets a separate file that holds none of the first
        // user's customers.
        User other = signIn("CFG", 4);
        realm = EdafApplication.getRealm();
        assertNotEquals(user.id, other.id);
        assertEquals("CFG" + other.id + "v1_7.realm", realm.getConfiguration().getRealmFileName());
        assertNull(Customer.getCustomer(realm, "C10001"));
    }

    @Test
    public void basketStoresAnOrderWithTwoLinesAndItsTotals() throws Exception {
        signIn("BSK", 0);
        Realm realm = EdafApplication.getRealm();
        JSONArray items = seedItems("1002", "1005"), customers = seed().getJSONArray("customers");
        realm.executeTransaction(r -> {
            r.createOrUpdateAllFromJson(Item.class, items);
            r.createOrUpdateAllFromJson(Customer.class, customers);
        });
        // Invalidated before the customer is chosen, so the active header read below belongs to
        // C10001.
        BasketManager.invalidateCurrentHeader();
        AppUtils.setSelectedCustomer(Customer.getCustomer(realm, "C10001")); // not an EU customer: VAT applies
        Item juice = Item.getItemQuery(realm, "1002", true).findFirst();
        Item napkins = Item.getItemQuery(realm, "1005", true).findFirst();

        BasketManager.setItem(juice, 2, juice.getSalesUnitOfMeasure(), null, "", 0, null);     // 2 x 8.50, 7 %
        BasketManager.setItem(napkins, 3, napkins.getSalesUnitOfMeasure(), null, "", 0, null); // 3 x 2.40, 19 %

        SalesHeader header = BasketManager.getActiveSalesHeader();
        assertEquals(2, header.lines.size());
        assertEquals("C10001", header.customerId);
        // Net is 2 × 8.50 + 3 × 2.40 = 17.00 + 7.20 = 24.20. VAT is 17.00 × 7 % + 7.20 × 19 % =
        // 1.19 + 1.368 = 2.558, so gross is 26.758.
        assertEquals(24.2, header.amount, 1e-9);
        assertEquals(2.558, header.vatAmount, 1e-9);
        assertEquals(26.758, header.grossAmount, 1e-9);
        // The lines exist as SalesLine rows in Realm, not only in the header's list.
        assertEquals(2, realm.where(SalesLine.class).count());

        // removing a line leaves the header with the other one and recomputed totals
        BasketManager.deleteLine(BasketManager.getBasketLineOfItem(napkins, napkins.getSalesUnitOfMeasure()), null);
        header = BasketManager.getActiveSalesHeader();
        assertEquals(1, header.lines.size());
        assertEquals("1002", header.lines.get(0).item.id);
        assertEquals(17.0, header.amount, 1e-9);
        // Only the juice is left: 17.00 net plus 1.19 VAT gives 18.19.
        assertEquals(18.19, header.grossAmount, 1e-9);
        assertEquals(1, realm.where(SalesLine.class).count());
    }

    @Test
    public void syncImportCreatesItemsFromJsonAndUpdatesOneByItsId() throws Exception {
        signIn("ITM", 0);
        Realm realm = EdafApplication.getRealm();
        JSONArray page = seedItems("1001", "1002");
        realm.executeTransaction(r -> r.createOrUpdateAllFromJson(Item.class, page));
        Item water = Item.getItemQuery(realm, "1001", true).findFirst();
        assertEquals("Mineral Water 0.7 l", water.name);
        assertEquals(6.2, water.getSalesUnitOfMeasure().price, 0);
        assertEquals(12.0, water.getSalesUnitOfMeasure().quantityPer, 0);

        JSONObject changed = seedItems("1001").getJSONObject(0);
        changed.put("name", "Mineral Water 0.75 l").put("inventoryQuantity", 12);
        changed.getJSONArray("itemUnitOfMeasures").getJSONObject(1).put("price", 6.5);
        // Reimporting item 1001 updates it in place by id, so the counts stay at 2 items and 4
        // units of measure.
        realm.executeTransaction(r -> r.createOrUpdateAllFromJson(Item.class, new JSONArray().put(changed)));

        assertEquals(2, realm.where(Item.class).count());
        assertEquals(4, realm.where(UnitOfMeasure.class).count());
        water = Item.getItemQuery(realm, "1001", true).findFirst();
        assertEquals("Mineral Water 0.75 l", water.name);
        assertEquals(12, water.inventoryQuantity);
        // Index 1 of itemUnitOfMeasures is the unit getSalesUnitOfMeasure returns, since the new
        // price shows up there.
        assertEquals(6.5, water.getSalesUnitOfMeasure().price, 0);
        // Item 1002 was not in the second import and keeps its data.
        assertEquals("Apple Juice 1 l", Item.getItemQuery(realm, "1002", true).findFirst().name);
    }

    /** What LoginActivity.handleLoginResponse does with a login answer for the seed user at that index. */
    public static User signIn(String appCode, int seedUser) throws Exception {
        JSONObject seed = seed();
        JSONObject me = seed.getJSONArray("users").getJSONObject(seedUser);
        // The seed user becomes the login answer without its password field.
        me.remove("password");
        AppUtils.setAppCode(appCode);
        AppUtils.setPreference("appSetting", seed.getJSONObject("appSettings").toString());
        User user = AppUtils.login(me.toString());
        EdafApplication.getInstance().putValue("realmUserId", user.id);
        // realmUserId is stored before initRealm opens that user's Realm.
        RealmConfigHelper.initRealm(user.id);
        return user;
    }

    public static JSONObject seed() throws Exception {
        // The path is relative to the working directory. Each call parses a new object, so callers
        // can change what they get without affecting later calls.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/salesapi/seed.json")), "UTF-8"));
    }

    /** Seed items as the items endpoint sends them. */
    public static JSONArray seedItems(String... ids) throws Exception {
        // Output follows the order of ids; an unknown id adds nothing, and a repeated id adds the
        // item again.
        JSONArray all = seed().getJSONArray("items"), out = new JSONArray();
        for (String id : ids)
            for (int i = 0; i < all.length(); i++)
                if (all.getJSONObject(i).getString("id").equals(id)) out.put(all.getJSONObject(i));
        return out;
    }
}
