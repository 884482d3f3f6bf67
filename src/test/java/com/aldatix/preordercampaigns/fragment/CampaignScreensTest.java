/*
 * Tests the campaign screens a sales person reaches after login: the new-design Today screen, the
 * old-design campaigns list, pre-order campaign lines with their basket and item card, and the
 * pre-order campaign list. Before each test, mainScreen writes appSettings into the seed user
 * record on the server, logs in and syncs. It then completes customer selection by replaying the
 * pick Intent and feeding RESULT_OK back to the main activity. The settings JSON chooses the
 * design and the first screen. Tests then wait for fragments through shown, read recycler rows
 * through row, and check launched item cards through startedItem.
 */
package com.aldatix.preordercampaigns.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatix.Backend;
import com.aldatix.base.BaseFragment;
import com.aldatix.campaign.CampaignsFragment;
import com.aldatix.item.activity.ItemDetailsActivity;
import com.aldatix.item.activity.NewItemDetailActivity;
import com.aldatix.items.fragment.ItemsFragment;
import com.aldatix.main.activity.CustomerSelectionActivity;
import com.aldatix.main.activity.LoginActivity;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.managers.BasketManager;
import com.aldatix.models.Item;
import com.aldatix.models.SalesLine;
import com.baktat.blgstuttgart.R;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Campaigns, new items, the Today screen and pre-order campaigns, as the sales person reaches them from the menu. */
@RunWith(RobolectricTestRunner.class)
public class CampaignScreensTest {
    @Rule
    public final Backend backend = new Backend();

    /** Logs in as the seed sales person with these settings, syncs, picks customer C10001 (GASTRO) and opens the main screen. */
    private MainActivity mainScreen(String settings) {
        // The seed user's record is read, given the settings and written back before logging in,
        // so the settings are on the server when login and sync run.
        JsonObject user = backend.server.record("users", "u-100");
        user.add("appSettings", JsonParser.parseString(settings));
        backend.server.upsert("users", user);
        LoginActivity login = backend.logIn("sales", "sales123");
        backend.sync(login, backend.started(login));
        // The main screen is built from the Intent the login activity started after the sync.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        IntentForResult pick = backend.started(main);
        // The customer id goes into the pick Intent as an extra; the selection activity finishing
        // is the sign it took the customer.
        CustomerSelectionActivity selection = Robolectric.buildActivity(CustomerSelectionActivity.class,
                pick.intent.putExtra("customerId", "C10001")).setup().get();
        backend.await(selection::isFinishing);
        // Delivering RESULT_OK for the pick Intent hands the chosen customer back to the main
        // activity.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, null);
        return main;
    }

    private <T extends BaseFragment> T shown(MainActivity main, String tag) {
        // A one-element array lets the lambda store the fragment it finds, since a lambda may only
        // capture effectively final locals; the cast to T is unchecked.
        T[] found = (T[]) new BaseFragment[1];
        backend.await(() -> (found[0] = main.fragmentRouter.findFragmentByTag(tag)) != null && found[0].getView() != null);
        return found[0];
    }

    private static List<String> row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for positions not laid out, so callers wait
        // for the holder before reading a row.
        return Backend.texts(list.findViewHolderForAdapterPosition(position).itemView);
    }

    private static String startedItem(Activity from, Class<?> card) {
        Intent started = shadowOf(from).getNextStartedActivity();
        // Fails unless the next started activity is the expected card class;
        // getNextStartedActivity also consumes that Intent, so each call checks a new launch.
        assertEquals(card.getName(), started.getComponent().getClassName());
        return started.getStringExtra("selectedItemId");
    }

    @Test
    public void todayShowsTheCustomersDiscountedAndNewItemsAndSeeAllListsThemWithoutBlankRows() {
        // a campaign on an item the sync does not deliver (deleted) must show nowhere
        backend.server.upsert("campaigns", JsonParser.parseString(
                "{\"id\": \"CMP-9\", \"code\": \"\", \"type\": 3, \"itemId\": \"1007\", \"unitOfMeasureCode\": \"ST\","
                        + " \"salesPrice\": 1.2, \"campaignPrice\": 0.9, \"startingDate\": \"2025-01-01T00:00:00\","
                        + " \"endingDate\": \"2030-12-31T00:00:00\", \"comment\": \"gone\"}").getAsJsonObject());
        // newDesignEnabled with campaigns as the initial screen opens the Today screen once the
        // customer is picked.
        MainActivity main = mainScreen("{\"newDesignEnabled\": true, \"initialAppScreen\": \"campaigns\"}");
        TodayFragment today = shown(main, TodayFragment.Tag);
        Backend.assertCoversWhatIsBelow(today.requireView()); // it opens over the categories
        RecyclerView discounted = today.requireView().findViewById(R.id.rvDiscountedItems);
        RecyclerView newItems = today.requireView().findViewById(R.id.rvNewItems);
        // Two discounted rows are listed, so the CMP-9 campaign on item 1007 upserted above adds
        // none.
        assertEquals(2, discounted.getAdapter().getItemCount());
        assertTrue(row(discounted, 0).toString(), row(discounted, 0).contains("Olive Oil 5 l"));
        assertTrue(row(discounted, 1).contains("Gastro coffee weeks"));
        // A new item's first text is its number with '#', in the order 1005, 1006.
        assertEquals(List.of("#1005", "#1006"), List.of(row(newItems, 0).get(0), row(newItems, 1).get(0)));

        // The second discounted card, the coffee campaign, opens the new-design card for item
        // 1003.
        discounted.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layoutItemCard).performClick();
        assertEquals("1003", startedItem(main, NewItemDetailActivity.class));
        newItems.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layoutItemCard).performClick();
        assertEquals("1006", startedItem(main, NewItemDetailActivity.class));

        // See-all opens ItemsFragment, whose ListView gets its adapter only after loading, hence
        // the wait; it also lists two items, with no row for the missing item.
        today.requireView().findViewById(R.id.tvSeeAllDiscountedItems).performClick();
        ItemsFragment all = shown(main, "ItemsFragment");
        ListView list = all.listView;
        backend.await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void oldDesignCampaignsScreenShowsCampaignsThenNewItemsAndOpensTheOldCard() {
        // Without newDesignEnabled the same initial screen opens the old CampaignsFragment.
        MainActivity main = mainScreen("{\"initialAppScreen\": \"campaigns\"}");
        CampaignsFragment campaigns = shown(main, "CampaignsFragment");
        RecyclerView list = campaigns.recyclerView;
        backend.await(() -> list.getChildCount() > 0);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(row(list, 0).toString(), row(list, 0).contains("Olive Oil 5 l"));
        // The old design opens ItemDetailsActivity rather than NewItemDetailActivity.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.panelClickForAreaCategory).performClick();
        assertEquals("1004", startedItem(main, ItemDetailsActivity.class));

        TabLayout tabs = campaigns.requireView().findViewById(R.id.tab_layout);
        // The second tab refills the same recycler with new items, so position 0 is awaited again
        // before it is read.
        tabs.getTabAt(1).select();
        backend.await(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(row(list, 0).toString(), row(list, 0).contains("Paper Napkins 100 pcs"));
    }

    @Test
    public void preOrderCampaignLineGoesIntoTheBasketAndItsItemCardOffersIt() {
        MainActivity main = mainScreen("{\"newDesignEnabled\": true, \"initialAppScreen\": \"campaigns\"}");
        TodayFragment today = shown(main, TodayFragment.Tag);
        RecyclerView headers = today.requireView().findViewById(R.id.rvPreOrderCampaignHeaders);
        assertEquals(2, headers.getAdapter().getItemCount()); // the closed campaign is not served
        // A header row shows the campaign title and its number with '#'.
        assertTrue(row(headers, 0).toString(), row(headers, 0).containsAll(List.of("Summer sparkling", "#PO-2026-01")));
        headers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutHeaderCard).performClick();

        RecyclerView lines = this.<PreOrderCampaignLinesFragment>shown(main, PreOrderCampaignLinesFragment.Tag)
                .requireView().findViewById(R.id.rvPreOrderCampaigns);
        // Waiting on position 1 makes sure at least two lines are bound before row 0 is read.
        backend.await(() -> lines.findViewHolderForAdapterPosition(1) != null);
        // the carton's campaign price per bottle, the order and delivery periods
        assertTrue(row(lines, 0).toString(), row(lines, 0).containsAll(List.of("Sparkling Wine 0.75 l", "01.01-31.12", "01.05-30.06")));
        // The price is checked on the joined text, as 7.00 may sit inside a longer string.
        assertTrue(row(lines, 0).toString(), row(lines, 0).toString().contains("7.00"));
        View wine = lines.findViewHolderForAdapterPosition(0).itemView;
        // The add dialog is used twice: first it shows 1 and is set to 3, then it shows that 3 and
        // is set to 5, so the count replaces the line's quantity rather than adding to it.
        for (String typed : new String[] {"3", "5"}) {
            wine.findViewById(R.id.btnAddToBasket).performClick();
            EditText count = ShadowDialog.getLatestDialog().findViewById(R.id.edtCount);
            assertEquals(typed.equals("3") ? "1" : "3", count.getText().toString()); // prefilled with this line's quantity
            count.setText(typed);
            ShadowDialog.getLatestDialog().findViewById(R.id.btnChangeDone).performClick();
        }
        // The basket line is found by its campaign number; its campaign line number is 10000 and
        // its quantity 5, the last value typed.
        SalesLine line = BasketManager.getSalesLines().where().equalTo("preOrderCampaignNo", "PO-2026-01").findFirst();
        assertEquals(10000, line.preOrderCampaignLineNo);
        assertEquals(5.0, line.quantity, 0);
        Item wineItem = line.item; // and a line of its own, which the card lists below the campaign's
        // One more unit of the same item is added with no campaign data, giving the card a second
        // line to show.
        BasketManager.increaseItem(wineItem, 1.0, wineItem.getSalesUnitOfMeasure(), null, "", 0, null);

        wine.findViewById(R.id.panelItemClickArea).performClick();
        // Clicking the item area starts the card with the campaign number in the HeaderNo extra.
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals("PO-2026-01", card.getStringExtra("HeaderNo"));
        NewItemDetailActivity detail = Robolectric.buildActivity(NewItemDetailActivity.class, card).setup().get();
        RecyclerView added = detail.findViewById(R.id.rvSalesLine);
        RecyclerView.Adapter adapter = added.getAdapter();
        // One holder is created and bound by hand, so the colour read after binding position 1
        // shows whether binding resets what position 0 set.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(added, 0);
        adapter.bindViewHolder(holder, 0); // the campaign line, in the success colour; then the same row shows the other line
        adapter.bindViewHolder(holder, 1);
        // The other line's price is not in the success colour.
        assertNotEquals(detail.getColor(R.color.success), ((TextView) holder.itemView.findViewById(R.id.tvPrice)).getCurrentTextColor());
        ListView offers = detail.findViewById(R.id.rvPreOrderCampaigns);
        // The card offers the one pre-order campaign, Summer sparkling.
        assertEquals(1, offers.getAdapter().getCount());
        View offer = offers.getAdapter().getView(0, null, offers);
        assertTrue(Backend.texts(offer).toString(), Backend.texts(offer).contains("Summer sparkling"));
        ((EditText) offer.findViewById(R.id.edtCountForCampaign)).setText("2");
        // Adding 2 through the offer raises the campaign line from 5 to 7 and closes the card.
        offer.findViewById(R.id.btnAddToBasketForCampaign).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(7.0, line.quantity, 0);
    }

    @Test
    public void seeAllOnTodayPresentsThePreOrderCampaignList() {
        MainActivity main = mainScreen("{\"newDesignEnabled\": true, \"initialAppScreen\": \"campaigns\"}");
        shown(main, TodayFragment.Tag).requireView().findViewById(R.id.tvSeeAllPreOrderCampaign).performClick();
        PreOrderCampaignsFragment list = shown(main, "PreOrderCampaignsFragment");
        // The router holds this fragment as its only phone holder fragment, so it is presented as
        // a screen of its own.
        assertEquals(List.of(list), main.fragmentRouter.getPhoneUIHolderFragments()); // a screen of its own, as the router presents it
        RecyclerView cards = list.requireView().findViewById(R.id.rvPreOrderCampaigns);
        backend.await(() -> cards.findViewHolderForAdapterPosition(1) != null);
        assertTrue(row(cards, 1).toString(), row(cards, 1).contains("Christmas coffee"));
        cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layoutHeaderCard).performClick();
        // The second card opens its lines; the wait ends once a PreOrderCampaignLinesFragment is
        // among the router's fragments.
        backend.await(() -> main.fragmentRouter.getFragments().stream().anyMatch(f -> f instanceof PreOrderCampaignLinesFragment));
    }
}
