/*
 * Hosts the main screen: the app bar, the navigation drawer and the fragment area. Menu and bar
 * clicks are routed through a FragmentRouter and a MainMenuOrganizer, which both call back into
 * this activity as delegates. For non-type-one apps, onCreate loads user data and opens the
 * initial screen, but only once the activity has resumed. onResume registers a receiver for basket
 * updates, external barcodes and connection errors, and onPause unregisters it. Results from
 * started activities are handled here or passed to every fragment, depending on the request code.
 * Static fields keep the animation frame, the basket view and screen coordinates so that static
 * helpers can fly item images toward the basket and show a multi-item dialog.
 */
package com.aldatix.main.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.baktat.blgstuttgart.R;
import com.aldatix.EdafApplication;
import com.aldatix.base.BarcodeActivity;
import com.aldatix.base.BaseFragment;
import com.aldatix.basket.BasketFragment;
import com.aldatix.item.activity.ItemDetailsActivity;
import com.aldatix.item.activity.NewItemDetailActivity;
import com.aldatix.item.adapter.ItemAdapter;
import com.aldatix.libraries.core.barcode.camera.ui.BarcodeScannerActivity;
import com.aldatix.libraries.core.permissions.PermissionsHelper;
import com.aldatix.main.utils.AppAnalyticsTracker;
import com.aldatix.main.utils.FragmentPosition;
import com.aldatix.main.utils.FragmentRouter;
import com.aldatix.main.utils.MainMenuOrganizer;
import com.aldatix.main.utils.PhoneUIHolderFragment;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.ConnectivityChecker;
import com.aldatix.managers.DialogManager;
import com.aldatix.managers.ImageManager;
import com.aldatix.managers.Location_Manager;
import com.aldatix.managers.MinimumOrderBanner;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.AppSetting;
import com.aldatix.models.Campaign;
import com.aldatix.models.Item;
import com.aldatix.models.ListItem;
import com.aldatix.shared.dialogs.BarcodeScannerDialog;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.utils.BarcodeHandler;
import com.aldatix.shared.utils.KeyboardUtils;
import com.aldatix.shared.utils.KotlinUtils;
import com.aldatix.shared.views.EdafAppBar;
import com.aldatix.shared.views.MenuItemView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MainActivity extends BarcodeActivity
        implements ImageManager.ImageCallback,
        BarcodeScannerDialog.ScanResultCallback, PhoneUIHolderFragment.ChildFragmentsProvider, FragmentRouter.FragmentChangeListener, BaseFragment.FragmentCallback, MainMenuOrganizer.MenuActionDelegate {
    /**
     * Static so the static flyImageToBasket can reach it. It is filled in initializeUIElements, so
     * it refers to whichever instance ran that last.
     */
    static FrameLayout animFrame;
    static View basketLayoutView;
    static DialogManager multiItemDialog;
    /**
     * Reused buffers for getLocationOnScreen, overwritten on every flyImageToBasket call;
     * targetLocation is also read by animateViewOut to aim the animation.
     */
    static int[] sourceLocation = new int[2];
    static int[] targetLocation = new int[2];
    ImageManager imageManager;
    public FragmentRouter fragmentRouter;
    MainMenuOrganizer menuOrganizer;
    public EdafAppBar appBar, leftFrameBar, rightFrameBar;
    DrawerLayout drawerLayout;
    @Nullable
    BroadcastReceiver connectionReceiver = null;
    /**
     * resumed is set in onPostResume and cleared in onPause. If the user-data callback fires while
     * the activity is not resumed, pendingUiSetup makes onResume open the initial screen later
     * instead.
     */
    private boolean resumed = false;
    private boolean pendingUiSetup = false;
    /**
     * Read once when the activity is constructed; it decides whether item and campaign taps open
     * NewItemDetailActivity or ItemDetailsActivity.
     */
    boolean newDesign = AppUtils.getAppSetting().newDesignEnabled;

    /**
     * Copies the source image into a new ImageView at the source's screen position, lifted 70 px
     * on phones (on tablets 10 px left and 30 px up instead). The copy is added to the animation
     * frame and animated toward the basket. It needs initializeUIElements to have set animFrame
     * and basketLayoutView.
     */
    public static void flyImageToBasket(Context context, ImageView source, final String avatarPath) {
        final ImageView view = new ImageView(context);
        source.getLocationOnScreen(sourceLocation);
        basketLayoutView.getLocationOnScreen(targetLocation);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(source.getWidth(), source.getHeight());
        view.setX(sourceLocation[0]);
            view.setY(sourceLocation[1] - 70);
        if (AppUtils.isTablet()) {
            view.setX(sourceLocation[0] - 10);
            view.setY(sourceLocation[1] - 30);
        }
        view.setLayoutParams(layoutParams);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setImageDrawable(source.getDrawable());
        // Index 0 places the copy behind the frame's other children; the copies stay there until
        // onPause clears the frame.
        animFrame.addView(view, 0);
        animateViewOut(view);
    }

    /**
     * Only the fixed showroom code, compared case-insensitively, sends the basket order through
     * BasketFragment with type 0 and the flag true. Null or any other code shows an error instead.
     * If no BasketFragment is registered under its tag, a matching code does nothing.
     */
    private void handleScannedCode(String code) {
        if (code != null && code.toUpperCase().contentEquals("IAMATSHOWROOM")) {
            BasketFragment fragment = (BasketFragment) fragmentRouter.findFragmentByTag("BasketFragment");
            if (fragment != null) {
                fragment.sendOrderWithType(0, true);
            }
        } else {
            dialogManager.showError(TranslationManager.translate("PleaseScanTheShowroomBarcode"));
        }
    }

    /**
     * Called from onResume only when a customer is selected, so getSelectedCustomer is non-null
     * here. It updates the menu title and, on tablets, the bar name, then recomputes the basket
     * header and badge. Finally it refreshes the minimum-order banner registration and broadcasts
     * the customer-selected action.
     */
    private void refreshCustomerInfo() {
        menuOrganizer.getCustomerSelectionMenuItem().setTitleText(AppUtils.getSelectedCustomer().name);
        if (AppUtils.isTablet()) appBar.getCustomerNameTextView().setText(AppUtils.getSelectedCustomer().name);
        BasketManager.updateBasketWithHeader();
        updateBasketBadge();
        MinimumOrderBanner.getInstance(this).updateReceiverRegistration();
        sendBroadcast(new Intent("intent_filter_customer_selected"));
    }

    /**
     * The null check makes a second call harmless; clearing the field lets
     * registerConnectionReceiver build a fresh receiver on the next resume.
     */
    private void unregisterConnectionReceiver() {
        if ((this.connectionReceiver != null)) {
            unregisterReceiver(this.connectionReceiver);
            this.connectionReceiver = null;
        }
    }

    /**
     * Moves the view to the basket's x minus an offset (20 px on phones, 10 px on tablets) and to
     * y -60, above the screen top. Over 500 ms it shrinks to zero scale at half opacity. For
     * example, a basket at x=900 on a phone gives a target of x=880. The view is not removed when
     * the animation ends.
     */
    public static void animateViewOut(final ImageView view) {
        int Offset = 20;
        if (AppUtils.isTablet()) Offset = 10;
        view.animate()
                .x(targetLocation[0] - Offset)
                .y(-60)
                .scaleX(0)
                .scaleY(0)
                .alpha(0.5f)
                .setDuration(500)
                .setStartDelay(0);
    }

    /**
     * Dispatches on the intent action. A basket update refreshes the badge, and a connection error
     * shows the translated offline message. An external barcode first dismisses the current dialog
     * and then hands the "barcode" extra to BarcodeHandler.
     */
    private BroadcastReceiver createConnectionReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.contentEquals(BasketManager.getUpdateBasketIntent().getAction())) {
                    updateBasketBadge();
                } else if (action.equals("READ_BARCODE_FROM_OUT")) {
                        dialogManager.dismissDialog();
                        BarcodeHandler.handleBarcode(context, intent.getStringExtra("barcode"));
                } else if (action.equals("CONNECTION_ERROR")) {
                    dialogManager.showError(TranslationManager.translate("NotConnectedToInternetError"));
                }
            }
        };
    }

    private void bindClickListeners() {
        // The customer-info tap below opens customer selection only for app type one; for other
        // types it returns at once.
        appBar.showContent(AppUtils.isTablet());
        appBar.getSearchButton().setOnClickListener(v -> {
            fragmentRouter.presentSearch();
            AppAnalyticsTracker.trackAction("searchButtonClicked", pageName);
        });

        appBar.getMenuButton().setOnClickListener(v -> {
            drawerLayout.openDrawer(GravityCompat.START, false);
            AppAnalyticsTracker.trackAction("menuButtonClicked", pageName);
        });

        appBar.getBasketLayout().setOnClickListener(view -> {
            menuOrganizer.getBasketMenuItem().callOnClick();
            AppAnalyticsTracker.trackAction("basketViewClicked", pageName);
        });

        appBar.getCustomerInfoLayout().setOnClickListener(view -> {
            if (!AppUtils.isAppTypeOne()) return;
            CustomerSelectionActivity.startChangeCustomer(this, null);
        });
    }

    /**
     * Maps the configured initial screen to a click on the matching menu item, so navigation
     * follows the same path as a user tap. A missing or unknown setting falls back to categories
     * on tablets and campaigns on phones. Calling equals on the enum value side means a null
     * setting falls through to that fallback.
     */
    private void openInitialScreen() {
        AppAnalyticsTracker.trackAction("prepareInitialUI", pageName);
        String initialScreen = AppUtils.getAppSetting().initialAppScreen;
        if (AppSetting.InitialAppScreenType.Categories.getValue().equals(initialScreen)) {
            menuOrganizer.getCategoriesMenuItem().callOnClick();
        } else if (AppSetting.InitialAppScreenType.Basket.getValue().equals(initialScreen)) {
            menuOrganizer.getBasketMenuItem().callOnClick();
        } else if (AppSetting.InitialAppScreenType.Orders.getValue().equals(initialScreen)) {
            menuOrganizer.getOrdersMenuItem().callOnClick();
        } else if (AppSetting.InitialAppScreenType.Campaigns.getValue().equals(initialScreen)) {
            menuOrganizer.getCampaignsMenuItem().callOnClick();
        } else {
            if (AppUtils.isTablet()) menuOrganizer.getCategoriesMenuItem().callOnClick();
            else menuOrganizer.getCampaignsMenuItem().callOnClick();
        }
    }

    private void registerConnectionReceiver() {
        // Registers only when no receiver is held, pairing with unregisterConnectionReceiver so
        // the receiver is never registered twice.
        if ((this.connectionReceiver == null)) {
            this.connectionReceiver = createConnectionReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("CONNECTION_ERROR");
            intentFilter.addAction(BasketManager.getUpdateBasketIntent().getAction());
            intentFilter.addAction("READ_BARCODE_FROM_OUT");
            registerReceiver(this.connectionReceiver, intentFilter);
        }
    }

    private void showErrorDialog() {
        dialogManager.showError(AppUtils.defaultErrorMessage);
    }

    /**
     * Returns early when the location frequency is zero or less, or the app is not type one.
     * Periodic updates start only if a GPS provider exists and the permission and GPS check
     * passes. The enabled flag and syncLocations run whenever the two early checks pass. It is
     * called from onStart and again after the location permission is granted.
     */
    private void startLocationUpdates() {
        if (!((AppUtils.getAppSetting().getLocationFrequency() > 0))) return;
        if (!AppUtils.isAppTypeOne()) return;
        if (Location_Manager.getInstance(this, realm).isGpsProviderAvailable(this)) {
            if (Location_Manager.getInstance(this, realm).checkPermissionAndGps(this)) {
                Location_Manager.getInstance(this, realm).startPeriodicUpdates();
            }
        }
        Location_Manager.enabled = true;
        Location_Manager.getInstance(this, realm).syncLocations();
    }

    /**
     * Before showing, every dialog in AppUtils.listeners is dismissed. The new dialog is then
     * added to that list and kept in multiItemDialog so clickDisplayItemDetails can close it after
     * opening an item. The adapter gets the shared Realm from the application, not an activity
     * instance.
     */
    public static void showMultiItemDialog(Context context, ArrayList<ListItem> items) {
        Realm realm = EdafApplication.getRealm();
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialogbox_multiple_item, null);
        GridView gridView = dialogView.findViewById(R.id.gridView);
        ItemAdapter adapter = new ItemAdapter(context, realm, null, items, true, true);
        gridView.setAdapter(adapter);
        for (DialogManager dialog: AppUtils.listeners) {
            dialog.dismissDialog();
        }
        multiItemDialog = new DialogManager(context);
        AppUtils.listeners.add(multiItemDialog);
        multiItemDialog.showView(dialogView);
    }

    /**
     * INVISIBLE keeps the badge's layout space when the basket has no parent lines; with 3 lines
     * the badge shows "3".
     */
    private void updateBasketBadge() {
        int lineCount = BasketManager.getParentLinesSize();
        if ((lineCount == 0)) {
            appBar.getBasketBadgeView().setVisibility(View.INVISIBLE);
        } else {
            appBar.getBasketBadgeView().setText(String.valueOf(lineCount));
            appBar.getBasketBadgeView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFragmentViewCreated(@NotNull BaseFragment fragment) {
        // Only tablets have the right panel: fragments in the Full position hide it, and every
        // other position shows it.
        if (AppUtils.isTablet()) {
            if ((fragment.getFragmentPosition() == FragmentPosition.Full)) {
                findViewById(R.id.rightFramePanel).setVisibility(View.GONE);
            } else {
                findViewById(R.id.rightFramePanel).setVisibility(View.VISIBLE);
            }
        }
    }

    @NotNull
    @Override
    public List<BaseFragment> getPrimaryFragments() {
        return fragmentRouter.getPhoneUIHolderFragments();
    }

    @NotNull
    @Override
    public List<BaseFragment> getSavedFragments() {
        return fragmentRouter.getRestoredFragments();
    }

    @Override
    public void onFragmentActivityCreated(@NotNull BaseFragment fragment) {
    }

    @Override
    public void onRefreshClicked(@NotNull MenuItemView menuItemView) {
        // Online only. Unlike onUpdateClicked, this resets the last sync date before calling
        // startSyncCheck(5).
        if(ConnectivityChecker.isConnected(MainActivity.this)){
        drawerLayout.closeDrawers();
        resetLastSyncDate();
        startSyncCheck(5); }
        else {
            dialogManager.showError(TranslationManager.translate("NotConnectedToInternetError"));
        }
    }

    @Override
    public void onContactUsClicked(@NotNull MenuItemView menuItemView) {
        ContactUsActivity.launch(MainActivity.this);
    }

    @Override
    public void onBarcodeScanned(@NotNull String barcode) {
        // dismiss the scanner dialog if it is still shown, then handle the code
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("BarcodeScannerDialog");
        if ((fragment instanceof BarcodeScannerDialog)) {
            if (fragment.isVisible()) {
                BarcodeScannerDialog dialog = (BarcodeScannerDialog) fragment;
                dialog.dismiss();
            }
        }
        handleScannedCode(barcode);
    }

    @Override
    public void onFragmentViewDestroyed() {
        dialogManager.dismissDialog();
    }

    @Override
    public void onFragmentPresenting() {
        closeDrawer();
    }

    @Override
    public void closeDrawer() {
        // Closes without animation, and only if the start drawer is open.
        if ((drawerLayout.isDrawerOpen(GravityCompat.START))) drawerLayout.closeDrawer(GravityCompat.START, false);
    }

    /**
     * The view's tag must be a Campaign; its item id and unit of measure go to the detail screen
     * as strings.
     */
    public void clickDisplayCampaignDetails(View view) {
        Intent itemDetailIntent;
        if (newDesign) {
            itemDetailIntent = new Intent(this, NewItemDetailActivity.class);
        } else {itemDetailIntent = new Intent(this, ItemDetailsActivity.class);}

        Campaign item = (Campaign) view.getTag();
        itemDetailIntent.putExtra("selectedItemId", String.valueOf(item.itemId));
        itemDetailIntent.putExtra("unitOfMeasureCode", String.valueOf(item.unitOfMeasureCode));
        if (newDesign) {
            startActivity(itemDetailIntent);
        } else {
            // The old detail screen is not started again while one is already open.
            if (!ItemDetailsActivity.isActivityStateOpen) {
                startActivity(itemDetailIntent);
            }
        }
    }

    /**
     * The tag holds an item id, sent as a string. On the new design the screen starts at once and
     * the method returns before closing the multi-item dialog. On the old design the item must
     * exist in Realm and no detail screen may be open; the dialog is closed either way.
     */
    @Override
    public void clickDisplayItemDetails(View view) {
        Intent itemDetailIntent;
        if (newDesign) {
            itemDetailIntent = new Intent(this, NewItemDetailActivity.class);
        } else {itemDetailIntent = new Intent(this, ItemDetailsActivity.class);}
        itemDetailIntent.putExtra("selectedItemId", String.valueOf(view.getTag()));
        Item item = Item.getItemQuery(realm, String.valueOf(view.getTag()), false).findFirst();

        if (newDesign) {
            startActivity(itemDetailIntent);
            return;
        } else {
            if (item != null && !ItemDetailsActivity.isActivityStateOpen) {
                startActivity(itemDetailIntent);
            }
        }

        if (multiItemDialog != null) {
            multiItemDialog.dismissDialog();
        }
    }

    public void clickShowProfit(View view) {
        // The profit message is shown only when the setting enables it; the text comes from the
        // current sales header.
        if (!AppUtils.getAppSetting().showOrderProfitEnabled) return;
        dialogManager.showMessage("", BasketManager.getSalesHeader().getProfitMarginText());
    }

    @Override
    public void onCustomerSelectionClicked(@NotNull MenuItemView menuItemView) {
        if (!AppUtils.isAppTypeOne()) return;

        drawerLayout.closeDrawer(GravityCompat.START, false);
        CustomerSelectionActivity.startChangeCustomer(MainActivity.this, null);
    }

    /**
     * Fills the static animFrame and basketLayoutView used by the fly-to-basket animation. On
     * tablets the side bars are optional, hence the null checks before showing titles only.
     */
    @Override
    public void initializeUIElements() {
        animFrame = findViewById(R.id.animFrame);
        drawerLayout = findViewById(R.id.drawer_layout);
        appBar = findViewById(R.id.appBar);
        basketLayoutView = appBar.findViewById(R.id.basketLayout);
        if (AppUtils.isTablet()) {
            leftFrameBar = findViewById(R.id.leftFrameBar);
            rightFrameBar = findViewById(R.id.rightFrameBar);
            if (leftFrameBar != null) leftFrameBar.showTitleOnly();
            if (rightFrameBar != null) rightFrameBar.showTitleOnly();
        }
    }

    @Override
    public void onUpdateClicked(@NotNull MenuItemView menuItemView) {
        if(ConnectivityChecker.isConnected(MainActivity.this)){
        drawerLayout.closeDrawers();
        startSyncCheck(5); }
        else {
            dialogManager.showError(TranslationManager.translate("NotConnectedToInternetError"));
        }
    }

    @Override
    public void onDownloadImagesClicked(@NotNull MenuItemView menuItemView) {
        // onFinished restores this title when the ImageManager reports that it is done.
        menuOrganizer.getDownloadImagesMenuItem().setTitleText(TranslationManager.translate("DownloadingImages"));
        imageManager.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<BaseFragment> fragments = fragmentRouter.getFragments();
        if (requestCode == 2) {
            if ((resultCode == 0)) showErrorDialog();
            else openInitialScreen();
            return;
        } else if (requestCode == 5) {
            if ((resultCode == 0)) showErrorDialog();
            else if ((resultCode == 1)) {
                finish();
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
            } else {
                for (BaseFragment a_Fragment : fragments) {
                    a_Fragment.onInterceptActivityResult(requestCode, resultCode, data);
                }
                // online vs offline logic
                if (!AppUtils.isAppTypeOne()) {
                    // For non-type-one apps, user data is reloaded and the initial screen opens
                    // when loading completes.
                    utils.loadUserData(realm, AppUtils.getUser().code, this::openInitialScreen);
                } else if (AppUtils.getSelectedCustomer() == null) {
                    AppUtils.setSelectedCustomer(null);
                }
            }
        } else if (requestCode == 6) {
            if ((resultCode == 0)) showErrorDialog();
            else {
                // Request 6 opens the basket through its menu item when one exists, otherwise
                // directly through the router.
                if (menuOrganizer.getBasketMenuItem() != null) {
                    menuOrganizer.getBasketMenuItem().callOnClick();
                } else {
                    fragmentRouter.presentBasket(false);
                }
            }
        } else if (requestCode == 11) {
            Intent intent = new Intent(MainActivity.this, BarcodeScannerActivity.class);
            intent.putExtra("keepLatestFlashStatus", true);
            startActivityForResult(intent, 10);
        } else {
            for (BaseFragment a_Fragment : fragments) {
                a_Fragment.onInterceptActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Any BarcodeScannerDialog attached here, including one the fragment manager restores,
        // gets this activity as its callback, so its scans reach onBarcodeScanned.
        if ((fragment instanceof BarcodeScannerDialog)) {
            BarcodeScannerDialog dialog = (BarcodeScannerDialog) fragment;
            dialog.setCallback(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only with the drawer closed does the router handle it.
        if ((drawerLayout.isDrawerOpen(GravityCompat.START))) drawerLayout.closeDrawer(GravityCompat.START, false);
        else {
            fragmentRouter.onBackPressed();
        }
    }

    /**
     * While the scanner dialog is visible, the code is treated as a showroom code and nothing else
     * happens. Otherwise BarcodeHandler processes it. If the scan came from an automatic session
     * and the handler asks for more, the scanner reopens with request 10 and keeps the flash
     * state, giving continuous scanning.
     */
    @Override
    protected void onBarcodeResult(String barCode, boolean showAutomatically) {
        // this could be a barcode for showroom, need to dismiss the dialog first.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("BarcodeScannerDialog");
        if ((fragment instanceof BarcodeScannerDialog)) {
            if (fragment.isVisible()) {
                BarcodeScannerDialog dialog = (BarcodeScannerDialog) fragment;
                dialog.dismiss();

                handleScannedCode(barCode);
                return;
            }
        }
        boolean shouldShowScannerDialog = BarcodeHandler.processBarcode(MainActivity.this, barCode, showAutomatically);
        if (showAutomatically && shouldShowScannerDialog) {
            Intent intent = new Intent(MainActivity.this, BarcodeScannerActivity.class);
            intent.putExtra("keepLatestFlashStatus", true);
            startActivityForResult(intent, 10);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Closes the screen when either the stored access token or the stored user is empty.
        if (AppUtils.getStringPreference("accessToken", "").equals("") || AppUtils.getStringPreference("user", "").equals("")) finish();
        imageManager = ImageManager.create(realm, this);
        fragmentRouter = new FragmentRouter(this);
        menuOrganizer = new MainMenuOrganizer(this);
        // The router and menu organizer report back through this activity, which implements both
        // listener interfaces.
        fragmentRouter.setCallback(this);
        menuOrganizer.setDelegate(this);
        // Click listeners for the app bar buttons
        bindClickListeners();
        // Non-type-one apps load user data here. The callback opens the initial screen at once if
        // the activity is resumed, otherwise it defers to onResume through pendingUiSetup.
        if (!AppUtils.isAppTypeOne()) {
            utils.loadUserData(realm, AppUtils.getUser().code, ()->{
            if (resumed) openInitialScreen();
            else pendingUiSetup = true;
            });
        }
    }

    @Override
    protected void onDestroy() {
        if (imageManager != null) imageManager.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        unregisterConnectionReceiver();
        // Drops any image copies still in the animation frame, and the image listener is cleared
        // so download callbacks stop reaching a paused activity.
        animFrame.removeAllViews();
        imageManager.setListener(null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Set in onPostResume, after the resume has fully completed, so the user-data callback
        // only opens screens on a fully resumed activity.
        resumed = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request 1001 is passed to the camera fragment nested in the scanner dialog, if both
            // exist.
            case 1001:
                // The showroom dialog's camera asks through this activity: its answer goes on to that fragment.
                Fragment dialog = getSupportFragmentManager().findFragmentByTag("BarcodeScannerDialog");
                Fragment camera = dialog == null ? null : dialog.getChildFragmentManager().findFragmentByTag("BarcodeScannerFragment");
                if (camera != null) camera.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1055:
                // For request 1055, an empty result array skips the location handling. A grant (0
                // is PERMISSION_GRANTED) starts location updates, and a denial closes the
                // activity.
                if (grantResults.length == 0) break;
                if ((grantResults[0] == 0)) {
                    startLocationUpdates();
                } else {
                    finish();
                }
                break;
            // Unknown codes return before the document list is fetched; both handled codes reach
            // that fetch.
            default:
                return;
        }
        KotlinUtils.fetchDocumentListToPrint();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister and listener reset in onPause.
        registerConnectionReceiver();
        imageManager.setListener(this);

        if ((AppUtils.getSelectedCustomer() == null)) {
            // Type-one apps with no selected customer are sent to customer selection. Other app
            // types return here, which also leaves any pending initial screen for a later resume.
            if (!AppUtils.isAppTypeOne()) return;
            CustomerSelectionActivity.startChangeCustomer(MainActivity.this, null);
        } else {
            refreshCustomerInfo();
        }
        if (pendingUiSetup) {
            pendingUiSetup = false;
            openInitialScreen();
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the menu is rebuilt and location updates restart each time the
        // activity becomes visible.
        menuOrganizer.prepareMenu();
        startLocationUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onAutoPrintChanged(boolean isChecked) {
        // Turning auto-print on fetches the print list if storage permission is held, otherwise it
        // asks for the permission. Turning it off does nothing here.
        if (isChecked) {
            if (PermissionsHelper.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                KotlinUtils.fetchDocumentListToPrint();
            } else {
                PermissionsHelper.askPermissionsFor(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    public void readBarcode(View view) {
        Intent intent = new Intent(MainActivity.this, BarcodeScannerActivity.class);
        // Unlike the automatic rescans, a manual scan does not keep the previous flash state.
        intent.putExtra("keepLatestFlashStatus", false);
        startActivityForResult(intent, 10);
    }

    @Override
    public void onLogoutClicked(@NotNull MenuItemView menuItemView) {
        drawerLayout.closeDrawer(GravityCompat.START);

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialogbox_logout_confirm, null);
        Button okbtn = dialogView.findViewById(R.id.btnOk);
        Button cancelbtn = dialogView.findViewById(R.id.btnCancel);
        TranslationManager.applyTranslation(okbtn);
        TranslationManager.applyTranslation(cancelbtn);
        // Confirming logs out and then clears the session data, in that order.
        okbtn.setOnClickListener((view)->{
            AppAnalyticsTracker.trackAction("logoutMenuItem okButtonPressed", pageName);
            logout();
            KotlinUtils.clearSessionData();
        });

        dialogManager.showView(dialogView);
    }

    /**
     * The view's tag must be an Item. The field is prefilled with the item's current basket
     * quantity in its sales unit, or "1" when it is not in the basket. ChangeQuantityClickListener
     * handles OK with the same dialog and field.
     */
    public void showChangeCountDialog(View view) {
        final DialogManager dialog = new DialogManager(MainActivity.this);

        final Item selectedItem = (Item) view.getTag();
        double quantity = BasketManager.getBasketQuantityOfItem((Item) selectedItem, selectedItem.objSalesunitOfMeasure, "", 0, -1);

        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        View dialogView = inflater.inflate(R.layout.dialogbox_change_item_basket_count, null);

        final EditText edtCount = dialogView.findViewById(R.id.edtCount);
        // The dialog is shown with the keyboard before the field is focused and selected, so
        // typing replaces the prefilled value.
        dialog.showDialogWithKeyboard(dialogView);
        edtCount.selectAll();
        edtCount.requestFocus();

        Button btnOk = dialogView.findViewById(R.id.btnChangeDone);
        Button btnCancel = dialogView.findViewById(R.id.btnChangeCancel);
        TranslationManager.applyTranslation(btnOk);
        TranslationManager.applyTranslation(btnCancel);

        KeyboardUtils.showSoftInput(this, edtCount);
        KeyboardUtils.setQuantityInputType(edtCount);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissDialog();
            }
        });

        if (quantity != 0.0) {
            edtCount.setText(AppUtils.formatQuantity(quantity));
        } else {
            edtCount.setText("1");
        }

        edtCount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done key acts like OK; returning false keeps the default
                // editor-action handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btnOk.performClick();
                }
                return false;
            }
        });

        btnOk.setOnClickListener(new ChangeQuantityClickListener(MainActivity.this, edtCount, selectedItem, dialog));
    }

    @Override
    public void onPrivacyClicked(@NotNull MenuItemView menuItemView) {
        // Opens the privacy page in a browser, passing the app's name as a query parameter.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/Home/Privacy?appName=" + getString(R.string.app_name))));
    }

    @Override
    public void onShowPriceChanged(boolean isChecked) {
        // Recomputes the basket header after the price display setting changes.
        BasketManager.updateBasketWithHeader();
    }

    @Override
    public void onFinished() {
        // Called by ImageManager when image downloading ends, and restores the menu title changed
        // in onDownloadImagesClicked.
        menuOrganizer.getDownloadImagesMenuItem().setTitleText(TranslationManager.translate("DownloadImages"));
    }
}
