/*
 * Tests the basket under Robolectric against the Backend rule's server: lines and deposits, the
 * bottom panel, the send flow through signature, ship-to address and server validation, the
 * minimum-order and block refusals, team user codes, the order-limit banner, the profit figures
 * and the printout. The public static helpers at the end are also used by the scanning tests.
 * customerChosen logs in, syncs and picks a customer; basketOf adds items and opens the basket;
 * run plays an activity started for a result and hands that result back; row and find locate
 * views. They must run in that order, since items and the basket need the synced data and the
 * chosen customer.
 */
package com.aldatix.basket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatix.Backend;
import com.aldatix.basket.activity.SalesLineDetailActivity;
import com.aldatix.EdafApplication;
import com.aldatix.main.activity.CustomerSelectionActivity;
import com.aldatix.main.activity.LoginActivity;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.BasketManagerCallback;
import com.aldatix.models.Item;
import com.aldatix.models.SalesHeader;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.views.OrderLimitProgressView;
import com.baktat.blgstuttgart.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.Realm;

import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

import net.gotev.uploadservice.UploadService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The basket screen: its lines and panel, sending an order, the minimum-order banner and the printout. */
@RunWith(RobolectricTestRunner.class)
public class BasketTest {
    /**
     * A rule, so every test gets its own Backend; the static helpers take it as a parameter
     * instead of reading this field.
     */
    @Rule
    public final Backend backend = new Backend();

    @Test
    public void sendingSignsPicksTheAddressValidatesAndPutsTheOrder() {
        MainActivity main = basketOf(backend, "C10001", "1003", 3.0); // 3 x 18.90 net, above the minimum of 50
        String headerId = BasketManager.getSalesHeader().id;
        // Turns on the server-side validation step, which adds a validation screen after the
        // address choice.
        AppUtils.getAppSetting().onlineOrderValidationRequired = true;

        main.findViewById(R.id.imgSignature).performClick();
        // Down then move draws one stroke on the pad, so there is something to save; run ignores
        // the predicate's return value.
        Activity signature = run(main, backend.started(main), a -> {
            View pad = a.findViewById(R.id.paintView);
            long t = SystemClock.uptimeMillis();
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 40, 0));
            a.findViewById(R.id.btnOk).performClick(); // asks to write; refused, nothing is saved and the screen stays
            a.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
            assertFalse(a.isFinishing());
            // Granted at the application level, so the second OK finds the permission, saves and
            // finishes the screen, as asserted after run.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            a.findViewById(R.id.btnOk).performClick();
            return true;
        });
        assertTrue(signature.isFinishing());

        // Sending asks for confirmation first; its OK starts the address screen that run plays
        // next.
        main.findViewById(R.id.btnSend).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        run(main, backend.started(main), a -> { // the ship-to addresses of the customer
            // The row whose texts contain LAGER; that code is what the order must carry as
            // shipToAddressCode.
            row(a.findViewById(R.id.recyclerView), "LAGER").performClick();
            a.findViewById(R.id.saveButton).performClick();
            return true;
        });
        Activity validation = run(main, backend.started(main), a -> { // the server asks for a later shipment date
            backend.await(() -> a.findViewById(R.id.datePicker).getVisibility() == View.VISIBLE);
            a.findViewById(R.id.saveButton).performClick();
            startService(backend); // the signature upload, as Android runs the started service
            backend.await(a::isFinishing);
            return true;
        });
        // The validation screen finished with RESULT_OK; the order's digitalSignatureURL must then
        // point under the server's uploads/ path.
        assertEquals(Activity.RESULT_OK, shadowOf(validation).getResultCode());

        List<JsonObject> orders = backend.server.received("orders");
        assertEquals(1, orders.size());
        JsonObject order = orders.get(0);
        assertEquals(headerId, order.get("id").getAsString());
        assertEquals("LAGER", order.get("shipToAddressCode").getAsString());
        assertTrue(order.get("digitalSignatureURL").getAsString().startsWith(backend.server.baseUrl() + "uploads/"));
        // The server's first pre-validation challenge holds the threshold as day-month-year; the
        // order must carry the same date reversed, so dd-MM-yyyy split on '-' becomes yyyy-MM-dd.
        JsonObject challenge = backend.server.received("preValidations").get(0).getAsJsonArray("challenges").get(0).getAsJsonObject();
        String[] dmy = challenge.get("threshold").getAsString().split("-");
        assertEquals(dmy[2] + "-" + dmy[1] + "-" + dmy[0], order.get("requestedShipmentDate").getAsString());
        assertEquals(1, order.getAsJsonArray("salesLines").size());
        // After a successful send the stored header is RequestSent and the basket holds no lines.
        assertEquals(SalesHeader.Status.RequestSent.getValue(),
                EdafApplication.getRealm().where(SalesHeader.class).equalTo("id", headerId).findFirst().status);
        assertEquals(0, BasketManager.getSalesLines().size());
    }

    @Test
    public void basketShowsLinesWithDepositsAndTotalsAndStoresWhatTheRowsAndPanelSet() {
        MainActivity main = basketOf(backend, "C10002", "1001", 2.0, "1005", 3.0); // 2 crates bring 2 crate and 24 bottle deposits
        View screen = basket(main).getView();
        SalesHeader header = BasketManager.getSalesHeader();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Two items plus the two deposit lines make four rows.
        assertEquals(4, list.getAdapter().getItemCount());
        String title = ((TextView) screen.findViewById(R.id.txtBasketTitle)).getText().toString();
        // With 2 and 3 pieces on the top lines the title starts with 5; the deposit lines count
        // toward the 4 lines but not toward the pieces.
        assertTrue(title, title.startsWith("5 ") && title.contains("\n4 ")); // pieces of the top lines, then lines
        assertEquals(AppUtils.formatPrice(header.amount), ((TextView) screen.findViewById(R.id.txtBottomNoTax)).getText().toString());
        // For this basket the gross amount must exceed the net amount shown in the panel.
        assertTrue(header.grossAmount > header.amount);

        row(list, "Mineral Water").findViewById(R.id.notesView).performClick(); // row actions reach the fragment
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.notesEditText)).setText("Back door");
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // Mineral Water is the first sales line, so the note entered through its row lands there.
        assertEquals("Back door", BasketManager.getSalesLines().get(0).note);
        row(list, "Paper Napkins").findViewById(R.id.removeItemButton).performClick();
        // Removing Paper Napkins leaves the water and its two deposit lines.
        assertEquals(3, BasketManager.getSalesLines().size());
        Item water = BasketManager.getSalesLines().get(0).item; // 4 crates less 1: the deposits follow the 3 left
        // Trace: 2 crates + 2 - 1 = 3 crates; the crate deposit follows at 3, and the bottle
        // deposit at 24 / 2 = 12 per crate gives 36, so the sorted quantities are 3, 3 and 36.
        BasketManager.increaseItem(water, 2.0, water.getSalesUnitOfMeasure(), null, "", 0, null);
        BasketManager.decreaseItem(water, 1.0, water.getSalesUnitOfMeasure(), "", 0, null);
        assertEquals(List.of(3.0, 3.0, 36.0), BasketManager.getSalesLines().stream().map(line -> line.quantity).sorted().toList());
        Item oil = EdafApplication.getRealm().where(Item.class).equalTo("id", "1004").findFirst();
        int[] answers = {0}; // a line taken down to nothing answers once, again and again
        BasketManagerCallback answer = new BasketManagerCallback() {
            public void onSuccess(String message) { answers[0]++; }
            public void onError(BasketManager.Error error) { throw new AssertionError(error.getMessage()); }
        };
        // Each round adds one oil and takes it away again, so the line reaches zero every time and
        // the callback must fire once per round, ten in all; onError fails the test.
        for (int i = 0; i < 10; i++) {
            BasketManager.increaseItem(oil, 1.0, oil.getSalesUnitOfMeasure(), null, "", 0, null);
            BasketManager.decreaseItem(oil, 1.0, oil.getSalesUnitOfMeasure(), "", 0, answer);
        }
        assertEquals(10, answers[0]);
        // A plain click on a row opens the line detail screen.
        row(list, "Mineral Water").performClick();
        assertEquals(SalesLineDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Opens the bottom panel so its controls can be set; each control writes through to the
        // sales header read back below.
        screen.findViewById(R.id.btnOpenBasketBottom).performClick();
        screen.findViewById(R.id.chkDirectShipment).performClick();
        screen.findViewById(R.id.chkReturn).performClick();
        ((EditText) screen.findViewById(R.id.editComment)).setText("Deliver before noon");
        screen.findViewById(R.id.btnShipmentDate).performClick();
        // The latest dialog is the date picker; the day is set three days ahead and compared only
        // as yyyy-MM-dd, so the time of day doesn't matter.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 3);
        date.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // dialog buttons answer through the looper
        // Direct sale is switched on before its amount of 10 and the 5 percent discount are
        // entered through their own dialogs.
        screen.findViewById(R.id.chDirectSale).performClick();
        screen.findViewById(R.id.btnDirectSalesAmount).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtAmount)).setText("10");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        screen.findViewById(R.id.btnDiscountPercentage).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtDiscountPercentage)).setText("5");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // Read again, so the checks see what the panel stored; the return checkbox is expected to
        // leave type at 2.
        header = BasketManager.getSalesHeader();
        assertTrue(header.direcShipment);
        assertEquals(2, header.type);
        assertEquals("Deliver before noon", header.comment);
        assertEquals(android.text.format.DateFormat.format("yyyy-MM-dd", later), android.text.format.DateFormat.format("yyyy-MM-dd", header.requestedShipmentDate));
        assertTrue(header.directSalesInvoice);
        assertEquals(10.0, header.directSalesAmount, 0);
        assertEquals(5.0, header.discount, 0);

        screen.findViewById(R.id.btnRemoveAllItems).performClick(); // the basket goes to the archive
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals(SalesHeader.Status.OrderArchived.getValue(),
                EdafApplication.getRealm().where(SalesHeader.class).equalTo("id", header.id).findFirst().status);
        shadowOf(Looper.getMainLooper()).idle(); // the basket broadcast
        // After the broadcast the list is empty and the bottom panel is hidden.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.bottomPanel).getVisibility());
    }

    @Test
    public void theMinimumAndTheServersRefusalStopASend() {
        MainActivity main = basketOf(backend, "C10001", "1005", 1.0); // 2.40 net, the customer's minimum is 50
        main.findViewById(R.id.btnSend).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // The refusal dialog must name the minimum, formatted as prices are.
        assertTrue(Backend.dialogText(), Backend.dialogText().contains(AppUtils.formatPrice(50)));

        Item beans = EdafApplication.getRealm().where(Item.class).equalTo("id", "1003").findFirst();
        // Three of 1003 at 18.90 add 56.70, making 59.10 net with the 2.40, so the minimum no
        // longer stops the send.
        BasketManager.increaseItem(beans, 3.0, beans.getSalesUnitOfMeasure(), null, "", 0, null);
        // The block is set only on the server's record after the sync, so the refusal is expected
        // to come from the server during the send.
        JsonObject customer = backend.server.record("customers", "C10001");
        customer.addProperty("blockStatus", 3);
        backend.server.upsert("customers", customer);
        main.findViewById(R.id.btnSend).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        run(main, backend.started(main), a -> a.findViewById(R.id.saveButton).performClick()); // the customer's own address
        backend.await(() -> Backend.dialogText().contains("is blocked"));
        // Nothing reaches the orders endpoint and both lines stay in the basket.
        assertEquals(0, backend.server.received("orders").size());
        assertEquals(2, BasketManager.getSalesLines().size());
    }

    @Test
    public void aTeamAccountPicksItsUserCodeBeforeTheOrderGoes() {
        // The team account adds a user-code choice to the screen run plays; picking the ANNA row
        // must send multiUserId mu-1.
        MainActivity main = basketOf(backend, "team", "team123", "C10004", "1005", 2.0);
        main.findViewById(R.id.btnSend).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        run(main, backend.started(main), a -> {
            row(a.findViewById(R.id.recyclerView), "ANNA").performClick();
            return a.findViewById(R.id.saveButton).performClick();
        });
        backend.await(() -> backend.server.received("orders").size() == 1);
        assertEquals("mu-1", backend.server.received("orders").get(0).get("multiUserId").getAsString());
    }

    @Test
    public void theBannerFollowsTheBasketAgainstTheCustomersMinimum() {
        customerChosen(backend, "sales", "sales123", "C10001"); // the customer's minimum is 50
        // The controller is kept so the activity can be paused and resumed around the customer
        // result below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Item oil = EdafApplication.getRealm().where(Item.class).equalTo("id", "1004").findFirst();
        BasketManager.increaseItem(oil, 1.0, oil.getSalesUnitOfMeasure(), null, "", 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The banner is located by its type anywhere in the window's view tree.
        View banner = find(main.getWindow().getDecorView(), OrderLimitProgressView.class);
        assertNotNull(banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        List<String> texts = Backend.texts(banner);
        // One of its texts is exactly the basket's net amount, and the joined texts contain the
        // minimum of 50.
        assertTrue(texts.toString(), texts.contains(AppUtils.formatPrice(BasketManager.getSalesHeader().amount)));
        assertTrue(texts.toString(), String.join(" ", texts).contains(AppUtils.formatPrice(50)));

        main.findViewById(R.id.customerSelectionMenuItem).performClick(); // another customer, whose minimum is 150
        IntentForResult pick = backend.started(main);
        // The selection screen is built from the started intent with customerId added, and
        // finishes on its own once it has chosen C10002.
        Activity selection = Robolectric.buildActivity(CustomerSelectionActivity.class, pick.intent.putExtra("customerId", "C10002")).setup().get();
        backend.await(selection::isFinishing);
        // The result is delivered while the activity is paused and it is resumed afterwards, the
        // order in which Android calls onActivityResult and onResume.
        controller.pause();
        shadowOf(main).receiveResult(pick.intent, shadowOf(selection).getResultCode(), null);
        controller.resume();
        // Another line is added after resume so the banner redraws against the new customer's
        // minimum of 150.
        BasketManager.increaseItem(oil, 1.0, oil.getSalesUnitOfMeasure(), null, "", 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        banner = find(main.getWindow().getDecorView(), OrderLimitProgressView.class);
        texts = Backend.texts(banner);
        assertTrue(texts.toString(), String.join(" ", texts).contains(AppUtils.formatPrice(150)));
    }

    @Test
    public void theTotalsShowTheOrdersProfitWhenTheUserMaySeeIt() {
        // The setting goes onto the server's user record before basketOf logs in, so the sync
        // brings it to the app.
        JsonObject user = backend.server.record("users", "u-100");
        user.add("appSettings", JsonParser.parseString("{\"showOrderProfitEnabled\": true}"));
        backend.server.upsert("users", user);
        MainActivity main = basketOf(backend, "C10001", "1003", 2.0, "1004", 1.0);
        // The expected text is the profit 51.40 = 157.80 - 106.40, then a newline and the margin
        // 51.40 / 157.80 x 100, about 32.57 percent, each formatted as the dialog shows it.
        main.findViewById(R.id.totalAmountInfoView).performClick();
        // 2 x 16.90 (the customer's price) + a carton of 4 at 124.00 = 157.80; cost 2 x 11.20 + 4 x 21.00 = 106.40
        assertTrue(Backend.dialogText(), Backend.dialogText().contains(AppUtils.formatPrice(51.40) + "\n %" + AppUtils.formatPriceValue(51.40 / 157.80 * 100)));
        ShadowDialog.getLatestDialog().dismiss();

        // With the setting off, the same click must show no profit text.
        AppUtils.getAppSetting().showOrderProfitEnabled = false;
        main.findViewById(R.id.totalAmountInfoView).performClick();
        assertEquals("", Backend.dialogText());
    }

    @Test
    public void printoutFillsTheTemplateWithOrWithoutPrices() {
        MainActivity main = basketOf(backend, "C10002", "1004", 2.0);
        main.findViewById(R.id.btnPrintWithPrice).performClick(); // builds the document and hands it to a WebView for printing
        main.findViewById(R.id.btnPrint).performClick();
        SalesHeader header = BasketManager.getSalesHeader();
        // Both variants are built straight from the header to check their content; the flag
        // decides whether the amount column and the gross total appear.
        String withPrices = header.generateHtmlForPreOrderDocument(main, true);
        String plain = header.generateHtmlForPreOrderDocument(main, false);
        assertTrue(withPrices, withPrices.contains("Olive Oil 5 l") && withPrices.contains("C10002-Hotel am Park") && withPrices.contains(header.id));
        assertTrue(withPrices.contains("Betrag(€)") && withPrices.contains("Brutto"));
        assertTrue(plain.contains("Olive Oil 5 l") && !plain.contains("Betrag(€)") && !plain.contains("Brutto"));
        assertTrue(!withPrices.contains("#") && !plain.contains("#"));
    }

    /** Logged in as the sales person, synced, the customer chosen as the customer list does, items added as the catalogue does, the basket open. */
    public static MainActivity basketOf(Backend backend, String customerId, Object... itemsAndCounts) {
        // Defaults to the sales user and its password.
        return basketOf(backend, "sales", "sales123", customerId, itemsAndCounts);
    }

    /**
     * itemsAndCounts alternates an item id and a Double count, such as "1003", 3.0; an int count
     * fails the cast and an odd length runs past the end. Items are added before MainActivity is
     * built, so the basket opens with them.
     */
    public static MainActivity basketOf(Backend backend, String user, String password, String customerId, Object... itemsAndCounts) {
        customerChosen(backend, user, password, customerId);
        Realm realm = EdafApplication.getRealm();
        for (int i = 0; i < itemsAndCounts.length; i += 2) {
            Item item = realm.where(Item.class).equalTo("id", (String) itemsAndCounts[i]).findFirst();
            BasketManager.increaseItem(item, (Double) itemsAndCounts[i + 1], item.getSalesUnitOfMeasure(), null, "", 0, null);
        }
        // Builds the main screen, opens the basket from its menu and waits until the fragment is
        // resumed before handing the screen back.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.basketMenuItem).performClick();
        backend.await(() -> basket(main) != null && basket(main).isResumed());
        return main;
    }

    /**
     * Logs in, waits for the sync, then lets the selection screen pick the customer named in its
     * customerId extra; the screen finishes itself once done, which is what the wait checks.
     */
    public static void customerChosen(Backend backend, String user, String password, String customerId) {
        LoginActivity login = backend.logIn(user, password);
        backend.sync(login, backend.started(login));
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), CustomerSelectionActivity.class).putExtra("customerId", customerId);
        CustomerSelectionActivity selection = Robolectric.buildActivity(CustomerSelectionActivity.class, pick).setup().get();
        backend.await(selection::isFinishing);
    }

    /**
     * Null until the basket has been opened through the main screen's router.
     */
    public static BasketFragment basket(MainActivity main) {
        return main.fragmentRouter.findFragmentByTag("BasketFragment");
    }

    /** Runs the activity the caller started for a result, lets the user act on it, and hands its result back as Android does. */
    public static Activity run(Activity caller, IntentForResult request, Predicate<Activity> user) {
        Class<? extends Activity> type;
        try {
            // The class comes from the started intent's component, so the intent must name an
            // explicit activity; an unknown name fails the test.
            type = Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity a = Robolectric.buildActivity(type, request.intent).setup().get();
        // Only whether the activity is finishing afterwards decides if the caller receives its
        // result code and intent.
        user.test(a);
        if (a.isFinishing())
            shadowOf(caller).receiveResult(request.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        return a;
    }

    /** Runs the upload service the app started, as Android would. */
    static void startService(Backend backend) {
        // A one-element array lets the lambda keep the intent it found.
        Intent[] service = new Intent[1];
        backend.await(() -> {
            // Each call takes the next queued service intent; intents for other services are
            // dropped, and polling stops at the first UploadService one.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(UploadService.class.getName())) service[0] = next;
            return service[0] != null;
        });
        // Creates the service and gives it one start command with flags 0 and start id 1 for the
        // found intent.
        Robolectric.buildService(UploadService.class, service[0]).create().startCommand(0, 1);
    }

    /** The row of the list that shows the text, scrolled into view. */
    public static View row(RecyclerView list, String text) {
        // Checks positions in order and returns the first row whose joined texts contain the text.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Measuring and laying out at the list's current size binds a view holder for position
            // i after the scroll; if none exists it is skipped.
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null && String.join(" ", Backend.texts(row.itemView)).contains(text)) return row.itemView;
        }
        throw new AssertionError("no row with " + text);
    }

    /**
     * Depth-first search of the view tree; returns the first view that is an instance of type, or
     * null.
     */
    static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof android.view.ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
