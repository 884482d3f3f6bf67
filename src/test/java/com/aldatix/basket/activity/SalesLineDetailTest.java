/*
 * Drives the basket line detail screens under Robolectric. Each test builds a main screen with a
 * one-line basket and opens the detail through open(). It then edits fields and reads the result
 * back from BasketManager's sales lines. open() chooses the expected activity class from the
 * newDesignEnabled setting at the moment of the tap, so a test must set that flag before opening.
 * The tablet test instead starts on an item card and checks that adding leads to the full-screen
 * count.
 */
package com.aldatix.basket.activity;

import static com.aldatix.basket.BasketTest.basket;
import static com.aldatix.basket.BasketTest.basketOf;
import static com.aldatix.basket.BasketTest.customerChosen;
import static com.aldatix.basket.BasketTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatix.Backend;
import com.aldatix.item.activity.ItemDetailsActivity;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.managers.BasketManager;
import com.aldatix.models.SalesLine;
import com.aldatix.shared.utils.AppUtils;
import com.baktat.blgstuttgart.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A basket line's detail, in the old and the new design, opened by tapping the line. */
@RunWith(RobolectricTestRunner.class)
public class SalesLineDetailTest {
    /**
     * Every test hands this rule to the basket helpers, which sign in and fill the basket through
     * it.
     */
    @Rule
    public final Backend backend = new Backend();

    @Test
    public void oldScreenSetsCountAndCustomPriceAsksForAReasonUnderCostAndDeletes() {
        // The trailing cost matters later: the second price typed in this test is below it, which
        // triggers the reason dialog.
        MainActivity main = basketOf(backend, "C10001", "1003", 2.0); // espresso beans, cost 11.20
        Activity detail = open(main);
        ((EditText) detail.findViewById(R.id.edtCount)).setText("4");
        EditText price = detail.findViewById(R.id.edtSelectedUnitCustomPrice);
        // The field gets focus before its text changes, as when a user taps it; the percentage
        // test below uses the same order.
        price.requestFocus();
        price.setText("15.5");
        // The OK button is reached by its view tag rather than by an id.
        detail.getWindow().getDecorView().findViewWithTag("OK").performClick(); // onClick="clickChangBasketCount"
        // A successful save finishes the screen, so the line is then read straight from
        // BasketManager, not from the screen.
        assertTrue(detail.isFinishing());
        SalesLine line = BasketManager.getSalesLines().get(0);
        assertEquals(4.0, line.quantity, 0);
        assertEquals(15.5, line.unitPrice, 0);

        detail = open(main); // a custom price kept on reopening, then one under cost
        // Comparing with formatPriceValue keeps the check in the app's own number format instead
        // of a fixed string.
        assertEquals(AppUtils.formatPriceValue(15.5), ((EditText) detail.findViewById(R.id.edtSelectedUnitCustomPrice)).getText().toString());
        price = detail.findViewById(R.id.edtSelectedUnitCustomPrice);
        price.requestFocus();
        // 9 is below the cost of 11.20, so OK does not save at once but shows a dialog asking for
        // a reason.
        price.setText("9");
        detail.getWindow().getDecorView().findViewWithTag("OK").performClick();
        // Both clicks go to whichever dialog is newest at that moment: first a reason row, then
        // its confirm button.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        line = BasketManager.getSalesLines().get(0);
        assertEquals(9.0, line.unitPrice, 0);
        // Only the presence of a reason is checked, not which one was picked.
        assertTrue(line.underCostReason != null && !line.underCostReason.isEmpty());

        detail = open(main);
        detail.findViewById(R.id.btnDeleteFromBasket).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(0, BasketManager.getSalesLines().size());
    }

    @Test
    public void newScreenUpdatesTheCountAndNoteAndDeletesTheLine() {
        MainActivity main = basketOf(backend, "C10001", "1003", 2.0);
        // The flag is set after the basket is built but before open(), so open() expects
        // NewSalesLineDetailActivity.
        AppUtils.getAppSetting().newDesignEnabled = true;
        Activity detail = open(main);
        ((EditText) detail.findViewById(R.id.edtCount)).setText("5");
        ((EditText) detail.findViewById(R.id.edtLineNote)).setText("Fine grind");
        detail.findViewById(R.id.btnUpdate).performClick();
        assertTrue(detail.isFinishing());
        SalesLine line = BasketManager.getSalesLines().get(0);
        assertEquals(5.0, line.quantity, 0);
        assertEquals("Fine grind", line.note);

        detail = open(main); // a count that is no number saves nothing
        ((EditText) detail.findViewById(R.id.edtCount)).setText(".");
        detail.findViewById(R.id.btnUpdate).performClick();
        // The quantity still shows the earlier save. The same screen stays open and goes on to
        // delete the line.
        assertEquals(5.0, BasketManager.getSalesLines().get(0).quantity, 0);

        detail.findViewById(R.id.btnDelete).performClick();
        assertEquals(0, BasketManager.getSalesLines().size());
    }

    @Test
    public void aPercentageOffCountsFromTheLinesOwnUnitPrice() {
        MainActivity main = basketOf(backend, "C10001", "1004", 1.0); // olive oil: a crate of 4 at 124.00, a bottle at 32.00
        // The text selects the basket row, because the one-argument open() looks for "Espresso".
        Activity detail = open(main, "Olive");
        EditText percentage = detail.findViewById(R.id.edtPercentage);
        percentage.requestFocus();
        percentage.setText("10");
        detail.getWindow().getDecorView().findViewWithTag("OK").performClick();
        // Worked number: 10 % off the line's unit price of 124.00 gives 111.60. Counting from four
        // bottles at 32.00 (128.00) would give 115.20 instead.
        assertEquals(111.6, BasketManager.getSalesLines().get(0).unitPrice, 0.001);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void anAddOnATabletShowsTheCountFullScreen() {
        customerChosen(backend, "sales", "sales123", "C10001");
        // The item card reads the item to show from the "selectedItemId" extra.
        Intent show = new Intent().putExtra("selectedItemId", "1002");
        ItemDetailsActivity item = Robolectric.buildActivity(ItemDetailsActivity.class, show).setup().get();
        item.getWindow().getDecorView().findViewWithTag("AddToBasket").performClick();
        Intent started = shadowOf(item).getNextStartedActivity();
        assertEquals(FullscreenCountActivity.class.getName(), started.getComponent().getClassName());
        Activity count = Robolectric.buildActivity(FullscreenCountActivity.class, started).setup().get();
        String shown = String.join(" ", Backend.texts(count.getWindow().getDecorView()));
        // Passing the joined text as the message shows what was displayed if the check fails. The
        // trailing space keeps the quantity from matching inside a longer number.
        assertTrue(shown, shown.contains("Apple Juice 1 l") && shown.contains(BasketManager.getTotalQuantityOfBasket() + " "));
    }

    static Activity open(MainActivity main) {
        return open(main, "Espresso");
    }

    /** Taps the basket's line that shows the text and starts the detail screen the basket asks for. */
    static Activity open(MainActivity main, String text) {
        RecyclerView list = basket(main).getView().findViewById(R.id.recyclerView);
        // Rebinding and idling the main looper let the list show the current basket lines before
        // row() searches its children.
        list.getAdapter().notifyDataSetChanged();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        row(list, text).performClick();
        // Under Robolectric the click only records the intent; the next lines build the activity
        // from it.
        Intent started = shadowOf(main).getNextStartedActivity();
        Class<? extends Activity> type = AppUtils.getAppSetting().newDesignEnabled ? NewSalesLineDetailActivity.class : SalesLineDetailActivity.class;
        assertEquals(type.getName(), started.getComponent().getClassName());
        // setup() runs create, start and resume, so the returned screen has already read the
        // intent's extras.
        return Robolectric.buildActivity(type, started).setup().get();
    }
}
