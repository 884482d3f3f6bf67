/*
 * Exercises MainActivity after a full log-in, sync and customer pick, on the phone layout and on
 * the sw600dp tablet layout. open() leaves the controller and the activity in the two fields that
 * every test then drives. Menu entries are clicked through their MenuItemView, and the fragments
 * put on screen are read back by class name, from the phone's PhoneUIHolderFragment or from the
 * tablet's left and right frames. Activities are built from the intents the main screen queued,
 * and other checks read stored preferences, Realm counts and what the Backend test server
 * received.
 */
package com.aldatix.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.aldatix.Backend;
import com.aldatix.EdafApplication;
import com.aldatix.debug.ArchivedOrdersActivity;
import com.aldatix.debug.DebugActivity;
import com.aldatix.main.utils.PhoneUIHolderFragment;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.Item;
import com.aldatix.models.LastPrice;
import com.aldatix.models.SalesHeader;
import com.aldatix.models.VisibilityGroup;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.views.EdafAppBar;
import com.aldatix.shared.views.MenuItemView;
import com.baktat.blgstuttgart.R;
import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final Backend backend = new Backend();
    /**
     * The controller is kept so that tests can move the activity through its lifecycle; open()
     * sets both fields.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Logs in as the sales person, syncs, opens the main screen and picks the customer it asks for. */
    private void open() {
        LoginActivity login = backend.logIn("sales", "sales123");
        backend.sync(login, backend.started(login));
        // The main screen is built from the intent the login screen started after the sync, and it
        // then asks for a customer for a result.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        main = controller.get();
        IntentForResult pick = backend.started(main);
        assertEquals(CustomerSelectionActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The customerId extra makes the selection screen take C10001 without a search or tap.
        CustomerSelectionActivity selection = Robolectric.buildActivity(CustomerSelectionActivity.class, new Intent(pick.intent).putExtra("customerId", "C10001")).setup().get();
        backend.await(selection::isFinishing);
        // Pausing before the result and resuming after it follows the order in which Android
        // delivers a result, with the main screen paused while the selection was on top. The
        // result is passed by hand, with no data intent.
        controller.pause();
        shadowOf(main).receiveResult(pick.intent, shadowOf(selection).getResultCode(), null);
        controller.resume();
        backend.await(() -> true);
    }

    private MenuItemView menu(int id) {
        return main.findViewById(id);
    }

    /**
     * Returns the simple class name of the fragment in a tablet frame, once
     * Backend.assertCoversWhatIsBelow has accepted its view.
     */
    private String shownIn(int frame) {
        Fragment top = main.getSupportFragmentManager().findFragmentById(frame);
        Backend.assertCoversWhatIsBelow(top.requireView());
        return top.getClass().getSimpleName();
    }

    /** Clicks a menu entry and names the screens the phone's tabbed holder then shows. */
    private String clickAndShow(int id) {
        menu(id).performClick();
        backend.await(() -> true);
        return holderShows();
    }

    /**
     * Drains every queued started activity and fails on any SyncActivity. The queue is empty
     * afterwards, so later checks of started activities find nothing.
     */
    private static void assertNoSyncStarted(Activity from) {
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; )
            assertFalse(SyncActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    private String holderShows() {
        PhoneUIHolderFragment holder = (PhoneUIHolderFragment) main.getSupportFragmentManager().findFragmentByTag(PhoneUIHolderFragment.Tag);
        Backend.assertCoversWhatIsBelow(holder.requireView()); // a pushed screen is added over the holder
        // Child fragments are named in the order getChildFragmentList returns them and joined with
        // +, so SentOrdersFragment+ParkedOrdersFragment means two children. A child whose view has
        // not been created is named but not checked.
        List<String> names = new ArrayList<>();
        for (Fragment f : holder.getChildFragmentList()) {
            names.add(f.getClass().getSimpleName());
            if (f.getView() != null) Backend.assertCoversWhatIsBelow(f.getView());
        }
        return String.join("+", names);
    }

    @Test
    public void phoneMenuOpensEachScreenInTheTabbedHolder() {
        open();
        assertEquals("CategoriesFragment", holderShows()); // initialAppScreen "categories"
        // The customer entry shows the name of C10001, which open() picked.
        assertEquals("Café Morgenrot", menu(R.id.customerSelectionMenuItem).getTitleText());
        EdafAppBar appBar = main.findViewById(R.id.appBar);
        assertEquals(View.INVISIBLE, appBar.getBasketBadgeView().getVisibility());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The app bar's menu button opens the drawer, and picking an entry closes it.
        appBar.getMenuButton().performClick();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("CampaignsFragment", clickAndShow(R.id.campaignsMenuItem));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("BasketFragment", clickAndShow(R.id.basketMenuItem));
        assertEquals("SentOrdersFragment+ParkedOrdersFragment", clickAndShow(R.id.ordersMenuItem));
        // Invoices fill both children with the same fragment class.
        assertEquals("InvoicesFragment+InvoicesFragment", clickAndShow(R.id.invoicesMenuItem));
        assertEquals("CreatePaymentFragment+CompletedPaymentsFragment", clickAndShow(R.id.paymentsMenuItem));
        assertEquals("ItemsFragment", clickAndShow(R.id.favoritesMenuItem));
        assertEquals("PurchasedItemsFragment", clickAndShow(R.id.purchasedItemsMenuItem));
        assertEquals("CategoriesFragment", clickAndShow(R.id.categoriesMenuItem));
        // Search is not placed in the holder; even on the phone layout it goes into leftFrame,
        // where shownIn reads it.
        appBar.getSearchButton().performClick();
        backend.await(() -> true);
        assertEquals("SearchFragment", shownIn(R.id.leftFrame));

        menu(R.id.customerSelectionMenuItem).performClick();
        // Choosing the customer entry again asks for a new selection for a result.
        assertEquals(CustomerSelectionActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * Under sw600dp the customer name sits in the app bar. The basket has no menu entry while it
     * is shown in the right frame, and the categories entry's title joins two names with &.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsScreensInTheLeftAndRightPanels() {
        open();
        EdafAppBar appBar = main.findViewById(R.id.appBar);
        assertEquals("Café Morgenrot", appBar.getCustomerNameTextView().getText().toString());
        assertEquals(View.GONE, menu(R.id.basketMenuItem).getVisibility());
        assertTrue(menu(R.id.categoriesMenuItem).getTitleText().contains(" & "));
        assertEquals("CategoriesFragment", shownIn(R.id.leftFrame));
        assertEquals("BasketFragment", shownIn(R.id.rightFrame));
        Switch counts = menu(R.id.enableCountIndicatorMenuItem).getSwitchView(); // a tablet-only setting
        boolean shown = counts.isChecked();
        counts.performClick();
        // The preference is stored as the text form of the new switch state.
        assertEquals(String.valueOf(!shown), AppUtils.getStringPreference("showQuantitPanel", ""));

        menu(R.id.ordersMenuItem).performClick();
        backend.await(() -> true);
        assertEquals("SentOrdersFragment", shownIn(R.id.leftFrame));
        assertEquals("ParkedOrdersFragment", shownIn(R.id.rightFrame));
        // Orders use both panels, so the right panel must be visible. Returning to categories
        // brings the basket back into the right frame.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rightFramePanel).getVisibility());
        menu(R.id.categoriesMenuItem).performClick(); // back to a screen shown before: it takes the panels again
        backend.await(() -> true);
        assertEquals("CategoriesFragment", shownIn(R.id.leftFrame));
        assertEquals("BasketFragment", shownIn(R.id.rightFrame));
    }

    @Test
    public void settingSwitchesStoreTheirValuesKeepThemAndTakeEffect() {
        open();
        // The six switches and their preference keys are paired by index, so both arrays must keep
        // the same order.
        int[] switches = {R.id.showPriceMenuItem, R.id.showBalanceMenuItem, R.id.hideCustomersSettingMenuItem,
                R.id.autoSwitchItemsMenuItem, R.id.autoAddBasketMenuItem, R.id.autoPrintMenuItem};
        String[] prefs = {"showPrice", "showBalance", "customerSearchPreResult", "autoSwitchItemViews", "autoAddItemToBasket", "autoPrint"};
        boolean[] before = new boolean[switches.length];
        for (int i = 0; i < switches.length; i++) {
            Switch s = menu(switches[i]).getSwitchView();
            assertEquals(prefs[i], View.VISIBLE, menu(switches[i]).getVisibility());
            before[i] = s.isChecked();
            // Each switch is clicked once, which flips it from whatever state the seed left.
            s.performClick();
        }
        controller.pause().stop().restart().start().resume(); // prepares the menu again
        for (int i = 0; i < switches.length; i++) {
            assertEquals(prefs[i], !before[i], menu(switches[i]).getSwitchView().isChecked());
            boolean stored = Boolean.parseBoolean(AppUtils.getStringPreference(prefs[i], ""));
            assertEquals(prefs[i], i == 2 ? before[i] : !before[i], stored); // "hide customers" stores the inverse
        }
        // The show-price switch also updates the logged-in user's showPrices flag.
        assertEquals(!before[0], AppUtils.getUser().getShowPrices());
        // hidden customers: the selection list stays empty until the user searches
        assertFalse(AppUtils.getUser().getShowCustomersAtSearch());
        CustomerSelectionActivity selection = Robolectric.buildActivity(CustomerSelectionActivity.class).setup().get();
        assertTrue(selection.displayedCustomers.isEmpty());
    }

    @Test
    public void updateAndRefreshRunTheSync() {
        open();
        // Item 1001's record is upserted under the id 1999, so the server holds an item the device
        // does not yet have.
        JsonObject item = backend.server.record("items", "1001");
        item.addProperty("id", "1999");
        backend.server.upsert("items", item);
        menu(R.id.updateMenuItem).performClick();
        IntentForResult update = backend.started(main);
        assertEquals(5, update.requestCode);
        backend.sync(main, update);
        Realm realm = EdafApplication.getRealm();
        assertEquals(1, realm.where(Item.class).equalTo("id", "1999").count());

        // LastPrice rows exist after the first sync. They show that a refresh wipes them before
        // syncing and restores the same number afterwards.
        long lastPrices = realm.where(LastPrice.class).count();
        assertTrue(lastPrices > 0);
        menu(R.id.refreshMenuItem).performClick();
        IntentForResult refresh = backend.started(main);
        assertEquals(0, realm.where(LastPrice.class).count()); // a refresh starts from scratch
        backend.sync(main, refresh);
        assertEquals(lastPrices, realm.where(LastPrice.class).count());
        assertFalse(main.isFinishing());

        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // offline: no sync, a message
        menu(R.id.updateMenuItem).performClick();
        assertTrue(Backend.dialogText().contains(TranslationManager.translate("NotConnectedToInternetError")));
        assertNoSyncStarted(main);
    }

    @Test
    public void contactUsValidatesTheFormAndSendsIt() {
        open();
        menu(R.id.contactUsMenuItem).performClick();
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) contact.findViewById(R.id.nameEditText)).setText("Sam Seller");
        ((EditText) contact.findViewById(R.id.subjectEditText)).setText("Delivery");
        ((EditText) contact.findViewById(R.id.messageEditText)).setText("Please call me.");
        View send = contact.findViewById(R.id.sendToServerButton);
        // The form is checked in order: a missing email is refused first, then a malformed one,
        // and neither reaches the server's contacts list.
        send.performClick();
        assertTrue(Backend.dialogText().contains(TranslationManager.translate("EmailAddressCanNotBeEmpty")));
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) contact.findViewById(R.id.emailEditText)).setText("sam@");
        send.performClick();
        assertTrue(Backend.dialogText().contains(TranslationManager.translate("EmailAddressIsInWrongFormat")));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(backend.server.received("contacts").isEmpty());

        ((EditText) contact.findViewById(R.id.emailEditText)).setText("sam.seller@wholesale.example");
        send.performClick();
        // Success shows a toast with a fixed thank-you text. After it appears, the subject is on
        // the server and the name field has been emptied.
        backend.await(() -> ShadowToast.getLatestToast() != null
                && Backend.texts(ShadowToast.getLatestToast().getView()).contains("Thank you for your message. We will get back to you soon."));
        assertEquals("Delivery", backend.server.received("contacts").get(0).get("subject").getAsString());
        assertEquals("", ((EditText) contact.findViewById(R.id.nameEditText)).getText().toString());
    }

    @Test
    public void privacyOpensTheBrowserAndTheVersionShows() {
        open();
        assertEquals("v3.15.5 (180)", menu(R.id.versionInfoMenuItem).getTitleText());
        menu(R.id.privacyMenuItem).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The privacy entry opens its link with ACTION_VIEW, and the link carries the app name as
        // a query parameter.
        assertTrue(browser.getDataString(), browser.getDataString().contains("Privacy?appName="));
    }

    @Test
    public void logoutAsksThenClearsTheSessionAndKeepsTheSavedCredentials() {
        open();
        menu(R.id.logoutMenuItem).performClick();
        // Logout asks for confirmation, and OK is clicked on that dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // The x default shows that the token and the user are stored as empty strings rather than
        // removed.
        assertEquals("", AppUtils.getStringPreference("accessToken", "x"));
        assertEquals("", AppUtils.getStringPreference("user", "x"));
        assertEquals("", AppUtils.getSelectedCustomerId());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        backend.await(() -> true);
        // The user name and password stay filled in on the new login screen, yet the screen must
        // not start a sync on its own.
        assertEquals("sales", ((EditText) login.findViewById(R.id.edtusername)).getText().toString());
        assertEquals("sales123", ((EditText) login.findViewById(R.id.edtpassword)).getText().toString());
        assertNoSyncStarted(login); // no automatic login after a logout
    }

    @Test
    public void debugScreenCountsTheDataAndContinuesAnArchivedOrder() {
        open();
        Realm realm = EdafApplication.getRealm();
        Item item = realm.where(Item.class).equalTo("id", "1001").findFirst();
        // Two of item 1001 go into the basket in its sales unit. Archiving then moves the order
        // out, leaving no parent lines.
        BasketManager.increaseItem(item, 2.0, item.getSalesUnitOfMeasure(), null, "", 0, null);
        String orderId = BasketManager.getSalesHeader().id;
        BasketManager.moveArchiveFromBasket();
        assertEquals(0, BasketManager.getParentLinesSize());

        MenuItemView debug = menu(R.id.debug);
        assertEquals(View.VISIBLE, debug.getVisibility()); // AppSetting.debugEnabled in the seed
        debug.performClick();
        DebugActivity screen = Robolectric.buildActivity(DebugActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The debug screen's whole text is collected from its window. It must hold counts that
        // match Realm and name items as a sync id.
        String text = Backend.texts(screen.getWindow().getDecorView()).toString();
        assertTrue(text, text.contains("Item Count : " + realm.where(Item.class).count()));
        assertTrue(text, text.contains("Visibility Group : " + realm.where(VisibilityGroup.class).count()));
        assertTrue(text, text.contains("SYNC ID : items"));

        screen.findViewById(R.id.btnGoArchivedOrders).performClick();
        ArchivedOrdersActivity archived = Robolectric.buildActivity(ArchivedOrdersActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertTrue(Backend.texts(archived.getWindow().getDecorView()).contains("1 Archived Orders"));
        ListView list = archived.findViewById(R.id.listView);
        // The row is built from the adapter and its park-state button is clicked. This closes the
        // list, sets the order back to Active and puts its one line back into the basket.
        list.getAdapter().getView(0, null, list).findViewById(R.id.changeParkStateButton).performClick();
        assertTrue(archived.isFinishing());
        assertEquals(SalesHeader.Status.Active.getValue(), realm.where(SalesHeader.class).equalTo("id", orderId).findFirst().status);
        assertEquals(1, BasketManager.getParentLinesSize());
    }

    @Test
    public void locationsAreLoggedAndSentWhenTrackingIsOn() {
        // The location frequency is put on user u-100's record on the server, and the permission
        // and GPS are switched on, all before open() logs in.
        JsonObject user = backend.server.record("users", "u-100");
        JsonObject settings = new JsonObject();
        settings.addProperty("locationFrequency", 60);
        user.add("appSettings", settings);
        backend.server.upsert("users", user);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open();

        // A GPS fix with the current time is simulated, and its latitude and longitude must reach
        // the server's locations list.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.7758);
        here.setLongitude(9.1829);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        backend.await(() -> !backend.server.received("locations").isEmpty());
        JsonObject sent = backend.server.received("locations").get(0);
        assertEquals(48.7758, sent.get("lat").getAsDouble(), 1e-6);
        assertEquals(9.1829, sent.get("lon").getAsDouble(), 1e-6);
        // The local Location table is named in full because android.location.Location is imported,
        // and it must end up empty once the fix is sent.
        backend.await(() -> EdafApplication.getRealm().where(com.aldatix.models.Location.class).count() == 0);
    }

    @Test
    public void downloadImagesFetchesTheItemVisualsAndReportsWhenDone() {
        Glide.tearDown(); // Glide keeps the first test's Application, and with it that test's cache folder
        open();
        MenuItemView download = menu(R.id.downloadImagesMenuItem);
        download.performClick();
        // While the download runs, the entry's title reads DownloadingImages, and it returns to
        // DownloadImages when the download is done.
        assertEquals(TranslationManager.translate("DownloadingImages"), download.getTitleText());
        backend.await(() -> TranslationManager.translate("DownloadImages").equals(download.getTitleText()));
        // Glide's disk cache folder must hold more files than there are items. A missing folder
        // gives a null list, which the failure message then prints.
        String[] files = new File(main.getCacheDir(), "image_manager_disk_cache").list();
        assertTrue(String.valueOf(files == null ? null : List.of(files)), files != null && files.length > EdafApplication.getRealm().where(Item.class).count()); // and Glide's journal
    }
}
