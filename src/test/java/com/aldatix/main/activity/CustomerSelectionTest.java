/*
 * Drives CustomerSelectionActivity under Robolectric against the Backend rule's test server. Each
 * test first logs in as the sales user and syncs, so the local database holds the seeded
 * customers. It then builds the screen directly, types into its search field or sets the
 * customer-list filter, and reads which customers are listed from the screen's displayedCustomers
 * field. The selection is checked through AppUtils: it stays empty when a choice is refused or
 * rejected, and it holds the chosen id after the screen finishes with RESULT_OK.
 */
package com.aldatix.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.aldatix.Backend;
import com.aldatix.EdafApplication;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.Customer;
import com.aldatix.models.UnitOfMeasure;
import com.aldatix.shared.utils.AppUtils;
import com.baktat.blgstuttgart.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomerSelectionTest {
    @Rule
    public final Backend backend = new Backend();

    /**
     * Logging in only starts the sync request, and syncing it fills the database the selection
     * screen reads. The login activity is returned so that tests can build intents from it.
     */
    private LoginActivity logIn() {
        LoginActivity login = backend.logIn("sales", "sales123");
        backend.sync(login, backend.started(login));
        return login;
    }

    private static List<String> names(CustomerSelectionActivity screen) {
        List<String> names = new ArrayList<>();
        for (Customer c : screen.displayedCustomers) names.add(c.name);
        return names;
    }

    /**
     * The row is built through the adapter rather than taken from the laid-out grid, so the click
     * only reaches the screen if the adapter attaches its click handling to each view it returns.
     */
    private static void tap(CustomerSelectionActivity screen, int position) {
        GridView list = screen.findViewById(R.id.listView);
        list.getAdapter().getView(position, null, list).performClick();
    }

    @Test
    public void salesPersonSearchesIsWarnedOfABlockAndSelectsACustomer() {
        logIn();
        CustomerSelectionActivity screen = Robolectric.buildActivity(CustomerSelectionActivity.class).setup().get();
        // The title puts the number of listed customers before the translated word; here that is
        // all 5 seeded ones.
        assertEquals("5 " + TranslationManager.translate("Customers"), ((TextView) screen.findViewById(R.id.txtMainTitle)).getText().toString());

        EditText search = screen.findViewById(R.id.edtSearch);
        search.setText("ki"); // fewer than 3 characters: no search
        assertEquals(5, screen.displayedCustomers.size());
        search.setText("kiosk");
        assertEquals(List.of("Kiosk am Neckar"), names(screen));
        search.setText("epicerie"); // accents are ignored
        assertEquals(List.of("Épicerie Lyon SARL"), names(screen));

        search.setText("kiosk"); // blockStatus 1: asks first, "No" keeps the screen
        tap(screen, 0);
        assertTrue(Backend.dialogText(), Backend.dialogText().contains(TranslationManager.translate("CustomerIsBlockedToShipAreYouSure")));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(screen.isFinishing());
        // Refusing the warning leaves no selection, and the selected id is the empty string rather
        // than null.
        assertEquals("", AppUtils.getSelectedCustomerId());

        search.setText("hotel");
        tap(screen, 0);
        // A customer without the block warning is taken on the first tap, and the test waits for
        // the screen to finish before reading its result.
        backend.await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("C10002", AppUtils.getSelectedCustomerId());
        assertEquals("Hotel am Park", AppUtils.getSelectedCustomer().name);
    }

    @Test
    public void salesPersonFilterNarrowsTheListAndACustomerIdSelectsDirectly() {
        LoginActivity login = logIn();
        AppUtils.getAppSetting().applySalesPersonFilterToCustomerType = 1; // customers of SP01 and those of none
        CustomerSelectionActivity mine = Robolectric.buildActivity(CustomerSelectionActivity.class).setup().get();
        // The filter is changed on the in-memory app setting, and a new screen is built after each
        // change; the earlier screen is not checked again.
        assertFalse(names(mine).contains("Kiosk am Neckar"));
        assertTrue(names(mine).contains("Café Morgenrot"));
        AppUtils.getAppSetting().applySalesPersonFilterToCustomerType = 2; // sales areas MITTE and NORD
        CustomerSelectionActivity area = Robolectric.buildActivity(CustomerSelectionActivity.class).setup().get();
        assertTrue(names(area).contains("Kiosk am Neckar"));
        assertFalse(names(area).contains("Bistro Rotebühl"));

        // With a customerId extra, the screen selects that customer itself and finishes, with no
        // search or tap.
        Intent direct = new Intent(login, CustomerSelectionActivity.class).putExtra("customerId", "C10004");
        CustomerSelectionActivity screen = Robolectric.buildActivity(CustomerSelectionActivity.class, direct).setup().get();
        backend.await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("C10004", AppUtils.getSelectedCustomerId());
        // the customer's price group (GASTRO) now prices the items
        assertEquals(5.9, EdafApplication.getRealm().where(UnitOfMeasure.class).equalTo("id", "1001-KI").findFirst().price, 1e-9);

        direct.putExtra("customerId", "C10005"); // a deleted customer, as a parked order may still name, is not selected
        screen = Robolectric.buildActivity(CustomerSelectionActivity.class, direct).setup().get();
        // No wait is needed here, because the screen is already finishing when setup returns. The
        // earlier selection of C10004 has been cleared to the empty string.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("", AppUtils.getSelectedCustomerId());
    }
}
