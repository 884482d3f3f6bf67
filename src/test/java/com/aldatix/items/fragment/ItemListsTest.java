/*
 * Tests the catalogue lists and provides helpers that the item card tests reuse. mainWithCustomer
 * signs in, syncs and starts the main screen. It then completes the customer selection that the
 * main screen asks for, handing the result back by hand. shown() polls the fragment tree for the
 * newest fragment of a type that has a view, optionally skipping one, so navigation from one
 * CategoriesFragment to the next can be awaited. rows() turns an adapter list into the texts a
 * reader sees: item ids for item rows, titles for headers. The tests cover the category tree,
 * brand filter, search tabs, purchased and liked lists, and the basket buttons with the under-cost
 * reason dialog.
 */
package com.aldatix.items.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldatix.Backend;
import com.aldatix.EdafApplication;
import com.aldatix.brand.activity.BrandFilterActivity;
import com.aldatix.category.CategoriesFragment;
import com.aldatix.main.activity.CustomerSelectionActivity;
import com.aldatix.main.activity.LoginActivity;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.Item;
import com.baktat.blgstuttgart.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Catalogue lists: category tree, a category's items, brand filter, search, purchased and liked items, basket buttons. */
@RunWith(RobolectricTestRunner.class)
public class ItemListsTest {
    @Rule
    public final Backend backend = new Backend();

    /** Logged in as the sales person, synced, the customer picked on the screen the main screen opens. */
    public static ActivityController<MainActivity> mainWithCustomer(Backend backend, String customerId) {
        LoginActivity login = backend.logIn("sales", "sales123");
        // Sync runs with the screen that login started, before the main screen is built.
        backend.sync(login, backend.started(login));
        // The main screen comes from the next intent that login started after sync.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // The main screen starts customer selection for a result; the same intent is used to build
        // the selection screen and to return the result.
        IntentForResult pick = backend.started(main.get());
        CustomerSelectionActivity selection = Robolectric.buildActivity(CustomerSelectionActivity.class, pick.intent).setup().get();
        selection.onCustomerSelected(customerId);
        // Selection finishes on its own after the pick, so the test waits for that before
        // returning the result.
        backend.await(selection::isFinishing);
        // The result is handed back with RESULT_OK and no data; the main screen then goes on with
        // the chosen customer.
        shadowOf(main.get()).receiveResult(pick.intent, Activity.RESULT_OK, null);
        return main;
    }

    /** Waits for a shown fragment of the type other than the one given and returns it. */
    public static <T extends Fragment> T shown(Backend backend, MainActivity main, Class<T> type, T other) {
        List<T> found = new ArrayList<>();
        backend.await(() -> {
            // The list is cleared on every poll because collect() only appends.
            found.clear();
            collect(main.getSupportFragmentManager(), type, found);
            // remove(null) finds nothing to remove, so passing null keeps every match. Passing a
            // fragment makes the wait skip that instance and wait for a new one of the same type.
            found.remove(other);
            // The last match in pre-order is the newest one, and it counts only once its view
            // exists.
            return !found.isEmpty() && found.get(found.size() - 1).getView() != null;
        });
        return found.get(found.size() - 1);
    }

    private static <T extends Fragment> void collect(FragmentManager fm, Class<T> type, List<T> out) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) out.add(type.cast(f));
            collect(f.getChildFragmentManager(), type, out);
        }
    }

    /** Each row of a list as the user reads it: an item row by its item id, a header by its title. */
    public static List<String> rows(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        // Every position is built through getView with a null convertView, so rows outside the
        // screen are read too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(row(list, i).getText().toString());
        return out;
    }

    private static TextView row(AdapterView<?> list, int i) {
        View v = list.getAdapter().getView(i, null, list);
        TextView id = v.findViewById(R.id.tvItemId);
        // Item rows carry tvItemId. Header rows fall back to their first parent's name.
        return id != null ? id : v.findViewById(R.id.txtFirstParentName);
    }

    private static String t(String key) {
        return TranslationManager.translate(key);
    }

    @Test
    public void categoryTreeShowsCountsSubLevelsAndAFlattenedItemList() {
        MainActivity main = mainWithCustomer(backend, "C10001").get(); // initial screen: categories
        CategoriesFragment tree = shown(backend, main, CategoriesFragment.class, null);
        List<String> texts = Backend.texts(tree.listView.getAdapter().getView(0, null, tree.listView));
        // The first category shows its name and the number of its sub-levels, with the label in
        // the app's current translation.
        assertEquals(List.of("Getränke", "2 " + t("Categories")), texts);
        // The top level has three categories.
        assertEquals(3, tree.listView.getAdapter().getCount());

        // The sub-category button goes one level down, while tapping the row itself opens the
        // items.
        tree.listView.getAdapter().getView(0, null, tree.listView).findViewById(R.id.btnShowSubCategories).performClick();
        // The first tree is skipped so the wait returns the new sub-level fragment.
        CategoriesFragment sub = shown(backend, main, CategoriesFragment.class, tree);
        assertEquals(List.of("Wasser & Saft", "2 " + t("Items")), Backend.texts(sub.listView.getAdapter().getView(0, null, sub.listView)));

        sub.listView.getAdapter().getView(1, null, sub.listView).performClick(); // "Wein & Sekt"
        ItemsFragment items = shown(backend, main, ItemsFragment.class, null);
        // The items are flattened: the list covers all sub-categories of the parent, with a header
        // before each one's items, not only the tapped sub-category.
        assertEquals(List.of("Getränke > Wasser & Saft", "1001", "1002", "Getränke > Wein & Sekt", "1006"), rows(items.listView));
        // Selection 3 is the header of the tapped sub-category, so the list opens scrolled to it.
        assertEquals(3, items.listView.getSelectedItemPosition());
    }

    @Test
    public void brandFilterKeepsOnlyTheChosenBrandsItems() {
        ActivityController<MainActivity> controller = mainWithCustomer(backend, "C10001");
        MainActivity main = controller.get();
        CategoriesFragment tree = shown(backend, main, CategoriesFragment.class, null);
        tree.listView.getAdapter().getView(0, null, tree.listView).performClick(); // "Getränke"
        ItemsFragment items = shown(backend, main, ItemsFragment.class, null);
        items.getView().findViewById(R.id.viewFilterButton).performClick();

        IntentForResult request = backend.started(main);
        // The filter is started for a result, carrying the brand codes of the listed items.
        assertEquals(List.of("AQUA", "PRESS", "CUVEE"), request.intent.getStringArrayListExtra("brandCodes"));
        BrandFilterActivity filter = Robolectric.buildActivity(BrandFilterActivity.class, request.intent).setup().get();
        RecyclerView brands = filter.findViewById(R.id.lvBrand);
        brands.measure(0, 0);
        // The brand list gets an explicit layout so its first row exists as a child to read and
        // click.
        brands.layout(0, 0, 1000, 2000);
        assertEquals(List.of("Aqua Fontis"), Backend.texts(brands.getChildAt(0)));
        brands.getChildAt(0).performClick();
        filter.findViewById(R.id.btnApply).performClick();
        assertTrue(filter.isFinishing());

        controller.pause();
        // The filter's result code and intent are passed back between pause and resume, as if the
        // main screen returned to the front.
        shadowOf(main).receiveResult(request.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        controller.resume();
        assertEquals(List.of("Getränke > Wasser & Saft", "1001"), rows(items.listView));
        // The count label shows how many brands are chosen.
        assertEquals("1 " + t("Brand"), ((TextView) items.getView().findViewById(R.id.tvBrandCount)).getText().toString());
    }

    @Test
    public void searchByTextIdBarcodeAndDescriptionFromTwoCharacters() {
        MainActivity main = mainWithCustomer(backend, "C10001").get();
        main.findViewById(R.id.searchButton).performClick();
        SearchFragment search = shown(backend, main, SearchFragment.class, null);
        EditText text = search.getView().findViewById(R.id.edtSearch);
        TabLayout tabs = search.getView().findViewById(R.id.idTabSearch);
        AdapterView<?> grid = search.getView().findViewById(R.id.gridView);

        text.setText("w");
        // A single character gives no results.
        assertEquals(List.of(), rows(grid));
        text.setText("0.7");
        // The name tab matches substrings, so "0.7" also finds the 0.75 l wine.
        assertEquals(List.of("1001", "1006"), rows(grid)); // "Mineral Water 0.7 l", "Sparkling Wine 0.75 l" by name
        tabs.getTabAt(1).select();
        text.setText("100");
        // On the id tab, "100" matches all six ids.
        assertEquals(List.of("1001", "1002", "1003", "1004", "1005", "1006"), rows(grid));
        tabs.getTabAt(2).select();
        text.setText("140"); // crate and carton barcodes, listed by item name
        assertEquals(List.of("1001", "1006"), rows(grid));
        tabs.getTabAt(3).select();
        text.setText("dark roast");
        assertEquals(List.of("1003"), rows(grid));
        text.setText("würzig"); // typed with its accent; 1006 is "Riesling, brut, würzig"
        assertEquals(List.of("1006"), rows(grid));

        View wine = grid.getAdapter().getView(0, null, grid); // the first plus of a search shows in its row
        wine.findViewById(R.id.btnPlusToBasket).performClick();
        // The count shown in the row follows the plus even though the row came from the search
        // grid.
        assertEquals("1", ((TextView) wine.findViewById(R.id.txtItemsCountInBasket)).getText().toString());
    }

    @Test
    public void purchasedAndLikedItemsLists() {
        MainActivity main = mainWithCustomer(backend, "C10001").get();
        main.findViewById(R.id.purchasedItemsMenuItem).performClick();
        PurchasedItemsFragment purchased = shown(backend, main, PurchasedItemsFragment.class, null);
        // Only the customer's previously purchased items are listed, by item id.
        assertEquals(List.of("1001", "1003", "1005"), rows(purchased.getView().findViewById(R.id.listView)));

        main.findViewById(R.id.favoritesMenuItem).performClick();
        ItemsFragment liked = shown(backend, main, ItemsFragment.class, null);
        // Liked items are shown in the same ItemsFragment type as a category's items.
        assertEquals(List.of("1001", "1003"), rows(liked.listView));
    }

    @Test
    public void plusMinusQuantityDialogAndUnderCostReasonUpdateTheBasketAndItsBadge() {
        MainActivity main = mainWithCustomer(backend, "C10001").get();
        CategoriesFragment tree = shown(backend, main, CategoriesFragment.class, null);
        tree.listView.getAdapter().getView(0, null, tree.listView).performClick(); // "Getränke"
        ItemsFragment items = shown(backend, main, ItemsFragment.class, null);
        // Position 1 is item 1001, after the category header at 0.
        View water = items.listView.getAdapter().getView(1, null, items.listView);
        TextView count = water.findViewById(R.id.txtItemsCountInBasket);
        TextView badge = main.findViewById(R.id.basketBadgeView);

        water.findViewById(R.id.btnPlusToBasket).performClick();
        water.findViewById(R.id.btnPlusToBasket).performClick();
        // After two pluses the badge shows 1 while the row shows 2, so the badge counts lines and
        // not quantity.
        backend.await(() -> "1".contentEquals(badge.getText()) && badge.getVisibility() == View.VISIBLE);
        assertEquals("2", count.getText().toString());
        water.findViewById(R.id.removeItemButton).performClick();
        assertEquals("1", count.getText().toString());

        water.findViewById(R.id.btnAddToBasket).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtCount)).setText("4,5");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnChangeDone).performClick();
        Item item = EdafApplication.getRealm().where(Item.class).equalTo("id", "1001").findFirst();
        assertEquals(4.5, BasketManager.getBasketQuantityOfItem(item, item.objSalesunitOfMeasure, "", 0, -1), 0);

        // A line at an adjusted price (as the item card sets it), then a cost the price no longer covers.
        BasketManager.setItem(item, 1, item.objSalesunitOfMeasure, 6.0, null, null, "", 0, false, false, null);
        // Managed Realm objects can only be changed inside a write transaction, so the cost is set
        // there.
        EdafApplication.getRealm().executeTransaction(r -> item.cost = 0.6);
        // A fresh row view is built so its plus button works on the line's current state, and the
        // plus then asks for a reason.
        items.listView.getAdapter().getView(1, null, items.listView).findViewById(R.id.btnPlusToBasket).performClick();
        ViewGroup reasons = ShadowDialog.getLatestDialog().findViewById(R.id.panelUnderCostReasons);
        assertEquals(4, reasons.getChildCount()); // the server's reasons; blank slots are left out
        // The first reason offered is chosen, then confirmed.
        reasons.getChildAt(0).findViewById(R.id.txt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // The line stores the translated text of the first reason key, not the key itself.
        assertEquals(t("UnderCostReason1"), BasketManager.getBasketLineOfItem(item, item.objSalesunitOfMeasure).realmGet$underCostReason());
    }
}
