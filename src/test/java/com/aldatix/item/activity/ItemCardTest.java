/*
 * Tests item detail cards in the old and the new design, through the same route a user takes.
 * card() first replaces the sales user's appSettings on the server, then signs in, opens the first
 * category and taps an item row. It builds whichever card class the started intent names, so
 * "newDesignEnabled" in the settings decides the design. line() reads the resulting basket line
 * for an item's sales unit from Realm and BasketManager. The price-group tests pause the card's
 * controller while the group screen is in front and resume it afterwards. They then check that the
 * picked price and quantity are in the card and reach the basket.
 */
package com.aldatix.item.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatix.Backend;
import com.aldatix.EdafApplication;
import com.aldatix.category.CategoriesFragment;
import com.aldatix.items.fragment.ItemListsTest;
import com.aldatix.items.fragment.ItemsFragment;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.managers.BasketManager;
import com.aldatix.models.Item;
import com.aldatix.models.Prices;
import com.aldatix.models.SalesLine;
import com.aldatix.shared.activities.ImageViewerActivity;
import com.aldatix.shared.utils.AppUtils;
import com.baktat.blgstuttgart.R;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ortiz.touchview.TouchImageView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Item cards, old and new design: units, prices, stock, deposits, last and tier prices, like, zoom, price groups, add. */
@RunWith(RobolectricTestRunner.class)
public class ItemCardTest {
    @Rule
    public final Backend backend = new Backend();

    /** Signs in with these app settings, picks the customer, opens "Getränke" and taps the item row at that position. */
    private ActivityController<?> card(String settings, int row) {
        JsonObject sales = backend.server.record("users", "u-100");
        // The settings string replaces the record's whole appSettings, so "{}" means no settings
        // at all.
        sales.add("appSettings", JsonParser.parseString(settings));
        backend.server.upsert("users", sales);
        // The shared helper signs in, syncs and picks the customer, the same way as the list
        // tests.
        MainActivity main = ItemListsTest.mainWithCustomer(backend, "C10001").get();
        CategoriesFragment tree = ItemListsTest.shown(backend, main, CategoriesFragment.class, null);
        // getView with a null convertView builds a fresh row; its click listener opens the first
        // category.
        tree.listView.getAdapter().getView(0, null, tree.listView).performClick();
        ItemsFragment items = ItemListsTest.shown(backend, main, ItemsFragment.class, null);
        // Position 0 of the item list is a category header, so position 1 is the first item (1001)
        // and position 2 is 1002.
        items.listView.getAdapter().getView(row, null, items.listView).findViewById(R.id.panelItemClickArea).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The started class is told apart by its name's suffix, because both cards are started the
        // same way.
        if (open.getComponent().getClassName().endsWith("NewItemDetailActivity")) {
            return Robolectric.buildActivity(NewItemDetailActivity.class, open).setup();
        }
        return Robolectric.buildActivity(ItemDetailsActivity.class, open).setup();
    }

    private static void type(EditText field, String text) {
        long now = SystemClock.uptimeMillis();
        // A touch-down at the field's corner comes before the text change, as a real tap would.
        // The percentage field is set this way rather than by setText alone.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        field.setText(text);
    }

    private static SalesLine line(String itemId) {
        // findFirst gives null when no item has the id, so callers pass ids that exist in the
        // synced data.
        Item item = EdafApplication.getRealm().where(Item.class).equalTo("id", itemId).findFirst();
        // A basket line is looked up by item and sales unit together, here the item's default
        // sales unit.
        return BasketManager.getBasketLineOfItem(item, item.objSalesunitOfMeasure);
    }

    @Test
    public void oldCardShowsUnitsPricesStockDepositsLastAndTierPricesZoomsAndAddsAtTheAdjustedPrice() {
        ItemDetailsActivity card = (ItemDetailsActivity) card("{}", 1).get(); // Mineral Water, sold in crates (KI)
        TabLayout units = card.findViewById(R.id.tab_layout);
        assertEquals(2, units.getTabCount());
        // Index 1 is the second of the two unit tabs, the crate unit the card opens on.
        assertEquals(1, units.getSelectedTabPosition());
        List<String> texts = Backend.texts(card.getWindow().getDecorView());
        // containsAll ignores order and any other texts on the screen.
        assertTrue(texts.toString(), texts.containsAll(List.of("Mineral Water 0.7 l", "1001", "Deposit crate", "Deposit bottle",
                "10.0 KI", "INV-24001 - 2025-03-14", "10.0", "KI")));
        EditText unitPrice = card.findViewById(R.id.edtSelectedUnitCustomPrice);
        assertEquals(AppUtils.formatPriceValue(5.9), unitPrice.getText().toString()); // the customer's price group price

        card.findViewById(R.id.imgVisual).performClick();
        Intent zoom = shadowOf(card).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), zoom.getComponent().getClassName());
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, zoom).setup().get();
        assertTrue(viewer.findViewById(R.id.imageView) instanceof TouchImageView);

        type(card.findViewById(R.id.edtPercentage), "10"); // 10 % off the crate's 5.90
        // Worked number: 5.90 × 0.9 = 5.31.
        assertEquals(AppUtils.formatPriceValue(5.31), unitPrice.getText().toString());
        String base = ((EditText) card.findViewById(R.id.edtCustomPriceBase)).getText().toString();
        // The base field holds the unit price divided by 12, about 0.4425. The comma is replaced
        // so the text parses whichever decimal separator the formatting used.
        assertEquals(5.31 / 12, Double.parseDouble(base.replace(",", ".")), 0.001);
        ((EditText) card.findViewById(R.id.edtBasketCount)).setText("3");
        // The layout's onClick method is called directly with a null view.
        card.clickChangBasketCount(null);
        assertTrue(card.isFinishing());
        assertEquals(3, line("1001").realmGet$quantity(), 0);
        // The basket keeps the adjusted 5.31, not the group price.
        assertEquals(5.31, line("1001").getActualPrice(), 0.001);
    }

    @Test
    public void likeOnTheCardIsSentAndFlipsTheMark() {
        ItemDetailsActivity card = (ItemDetailsActivity) card("{}", 2).get(); // Apple Juice, not liked
        card.findViewById(R.id.imgIsLiked).performClick();
        Item juice = EdafApplication.getRealm().where(Item.class).equalTo("id", "1002").findFirst();
        // The like is sent in the background, so the test polls the Realm item until its flag
        // turns true.
        backend.await(() -> juice.isLiked);
        assertEquals(1, backend.server.received("likes").size());
    }

    @Test
    public void newCardShowsOnlineLastPricesTiersDepositsAndAddsToTheBasket() {
        // These settings switch to the new design and set itemLastPriceType, which the last-price
        // list below depends on.
        NewItemDetailActivity card = (NewItemDetailActivity) card("{\"newDesignEnabled\": true, \"itemLastPriceType\": 3}", 1).get();
        TabLayout units = card.findViewById(R.id.tabLayoutUnitOfMeasure);
        assertEquals(2, units.getTabCount());
        RecyclerView lastPrices = card.findViewById(R.id.rvLastPrices);
        // The adapter can be missing or empty until the online last prices arrive, so the test
        // waits for both.
        backend.await(() -> lastPrices.getAdapter() != null && lastPrices.getAdapter().getItemCount() > 0);
        card.findViewById(R.id.layoutSeeMore).performClick();
        View root = card.getWindow().getDecorView();
        root.measure(0, 0);
        // The whole window is measured unbounded and laid out 20000 pixels tall, so the sections
        // further down have been laid out when their texts are read.
        root.layout(0, 0, 1080, 20000);
        List<String> texts = Backend.texts(root);
        assertTrue(texts.toString(), texts.containsAll(List.of("Mineral Water 0.7 l", "Deposit crate", "Deposit bottle")));
        // The tier price section is visible in the new card.
        assertEquals(View.VISIBLE, card.findViewById(R.id.layoutMinPrices).getVisibility());

        ((EditText) card.findViewById(R.id.edtBasketCount)).setText("2");
        card.findViewById(R.id.btnAdd).performClick();
        // Adding from the new card stores the typed count on the crate line.
        assertEquals(2, line("1001").realmGet$quantity(), 0);
    }

    /** Prices for all customers may come without a code; they sort before the coded ones. */
    private static void allPricesWithoutCode() {
        // Every price of type 3 loses its code in one write transaction. The tests call this after
        // the card is open, so only the group screen sees the change.
        EdafApplication.getRealm().executeTransaction(r -> r.where(Prices.class).equalTo("type", 3).findAll().forEach(p -> p.code = null));
    }

    @Test
    public void aPriceGroupPriceComesBackIntoTheOldCardAndTheBasketLine() {
        ActivityController<?> controller = card("{}", 1);
        ItemDetailsActivity card = (ItemDetailsActivity) controller.get();
        allPricesWithoutCode();
        card.findViewById(R.id.show_price_group_prices).performClick();
        Intent open = shadowOf(card).getNextStartedActivity();
        ItemPriceGroupPricesActivity groups = Robolectric.buildActivity(ItemPriceGroupPricesActivity.class, open).setup().get();
        ListView units = groups.findViewById(R.id.lv_price_group);
        View crate = units.getAdapter().getView(0, null, units); // KI, by code: 6.20 and 5.80 from 10 (all), 5.90 (GASTRO)
        ListView prices = crate.findViewById(R.id.lv_price_group);
        // The second row of the crate's list shows the tier that starts at 10.
        assertTrue(Backend.texts(prices.getAdapter().getView(1, null, prices)).toString().contains(": 10)"));
        ((EditText) card.findViewById(R.id.edtBasketCount)).setText("2.5");
        // The card is paused before the pick, as it would be behind the group screen, and resumed
        // once that screen finishes.
        controller.pause();
        shadowOf(prices).performItemClick(1);
        assertTrue(groups.isFinishing());
        controller.resume();

        assertEquals(AppUtils.formatPriceValue(5.8), ((EditText) card.findViewById(R.id.edtSelectedUnitCustomPrice)).getText().toString());
        assertEquals("10", ((EditText) card.findViewById(R.id.edtBasketCount)).getText().toString());
        // Saving after the pick puts the tier price on the basket line.
        card.clickChangBasketCount(null);
        assertEquals(5.8, line("1001").getActualPrice(), 0.001);
    }

    @Test
    public void aPriceGroupPriceComesBackIntoTheNewCardAndTheBasketLine() {
        ActivityController<?> controller = card("{\"newDesignEnabled\": true}", 1);
        NewItemDetailActivity card = (NewItemDetailActivity) controller.get();
        allPricesWithoutCode();
        card.findViewById(R.id.btnShowPriceGroupPrices).performClick();
        Intent open = shadowOf(card).getNextStartedActivity();
        NewItemPriceGroupPricesActivity groups = Robolectric.buildActivity(NewItemPriceGroupPricesActivity.class, open).setup().get();
        RecyclerView units = groups.findViewById(R.id.rv_price_group);
        // Each RecyclerView gets its own measure and layout so its rows exist as children. The
        // inner list of the first unit is laid out after the outer pass creates it.
        units.measure(0, 0);
        units.layout(0, 0, 1080, 4000);
        RecyclerView prices = units.getChildAt(0).findViewById(R.id.rView);
        prices.measure(0, 0);
        prices.layout(0, 0, 1080, 2000);
        controller.pause();
        // The text is checked while the card is paused, before the tap.
        assertTrue(Backend.texts(prices.getChildAt(1)).toString().contains(": 10)")); // 5.80 from 10 crates
        prices.getChildAt(1).findViewById(R.id.layoutSingleLine).performClick();
        assertTrue(groups.isFinishing());
        controller.resume();

        assertEquals(AppUtils.formatPriceValue(5.8), ((EditText) card.findViewById(R.id.edtSelectedUnitCustomPrice)).getText().toString());
        card.findViewById(R.id.btnAdd).performClick();
        // The count of 10 comes from the picked tier; no count is typed in this test.
        assertEquals(10, line("1001").realmGet$quantity(), 0);
        assertEquals(5.8, line("1001").getActualPrice(), 0.001);
    }
}
