/*
 * Base for the app's activities. onCreate applies the stored locale, opens a Realm into the realm
 * field, reloads translations when the activity is recreated, creates the DialogManager and fixes
 * orientation. onDestroy closes that Realm and dismisses any dialog. Subclasses build views in the
 * initializeUIElements hook, which setContentView(int) calls after inflating. The other members
 * are shared helpers: an under-cost reason dialog that writes to the basket through BasketManager
 * and BasketResultHandler, a check of the success flag in server replies, a Volley error listener
 * that sends 401 responses to login, and navigation to login, sync and item details.
 */
package com.aldatix.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baktat.blgstuttgart.R;
import com.aldatix.EdafApplication;
import com.aldatix.item.activity.ItemDetailsActivity;
import com.aldatix.item.activity.NewItemDetailActivity;
import com.aldatix.main.activity.LoginActivity;
import com.aldatix.main.activity.SyncActivity;
import com.aldatix.main.utils.AppAnalyticsTracker;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.ConnectivityChecker;
import com.aldatix.managers.DialogManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.Item;
import com.aldatix.models.LastPrice;
import com.aldatix.models.SalesLine;
import com.aldatix.models.SyncStatus;
import com.aldatix.models.UnitOfMeasure;
import com.aldatix.shared.utils.AppUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Klasse für alle Actiivties kann gesetzt werden , dass alle Aktivities eine abstrakte Klasse erben
 *
 */
public abstract class BaseActivity extends AppCompatActivity {


    public Realm realm;
    protected AppUtils utils = new AppUtils();
    public DialogManager dialogManager;
    public static final String CONNECTION_ERROR = "CONNECTION_ERROR";
    /**
     * Subclasses that set this false before BaseActivity.onCreate runs keep realm null;
     * clickDisplayItemDetails reads that field.
     */
    protected boolean initializeRealm = true;

    protected String pageName = "";

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // Set before super.onCreate, so text and number formatting from here on uses the stored
        // language.
        Locale locale = EdafApplication.getLocale();
        Locale.setDefault(locale);

        pageName = this.getClass().getSimpleName();
        if (initializeRealm) {
            // Null when EdafApplication.getRealm finds no stored realm user id.
            realm = EdafApplication.getRealm();
        }


        // A non-null bundle means the activity is being recreated, so translations are reloaded
        // from the Realm just obtained, before super.onCreate restores state.
        if (savedInstanceState != null) {


            TranslationManager.loadTranslations(realm);


        }
        super.onCreate(savedInstanceState);
        Log.d("EDAFTECH", this.getClass().getSimpleName() + " : oncreate");

        AppAnalyticsTracker.trackLifecycle(AppAnalyticsTracker.AnalyticsActionType.didLoad, getClass().getSimpleName());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }

        dialogManager = new DialogManager(this);

        // Tablets may rotate freely; other devices are locked to portrait.
        if (AppUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
        Log.d("EDAFTECH", this.getClass().getSimpleName() + " : onDestroy");

        // This is the activity's own instance from onCreate, so it is closed here when set.
        if (realm != null) {
            realm.close();
        }

        if (dialogManager != null) {
            dialogManager.dismissDialog();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppAnalyticsTracker.trackLifecycle(AppAnalyticsTracker.AnalyticsActionType.didAppear, getClass().getSimpleName());
        Log.d("EDAFTECH", this.getClass().getSimpleName() + " : onresume");


    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d("EDAFTECH", this.getClass().getSimpleName() + " : onstart");


    }


    /**
     * Uses its own Realm instance, closed in finally, instead of the realm field. In one
     * transaction it deletes all LastPrice rows and sets completedDate, startDate and page to 0 on
     * every SyncStatus.
     */
    protected void resetLastSyncDate() {

        Realm realm = EdafApplication.getRealm();

        try {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<LastPrice> lastPrices = realm.where(LastPrice.class).findAll();
                lastPrices.deleteAllFromRealm();

                RealmResults<SyncStatus> syncStatuses = realm.where(SyncStatus.class).findAll();
                syncStatuses.setLong("completedDate", 0);
                syncStatuses.setLong("startDate", 0);
                syncStatuses.setInt("page", 0);

            }
        });
        } finally {
            realm.close();
        }
    }

    public void startSyncCheck(int requestCode) {
        // The dialog is dismissed before SyncActivity starts; its result comes back to
        // onActivityResult with the caller's requestCode.
        dialogManager.dismissDialog();
        startActivityForResult(
                new Intent(this, SyncActivity.class),
                requestCode);
    }

    public void initializeUIElements() {
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after the layout is inflated, so overrides of initializeUIElements can look up
        // views; only this int overload calls the hook.
        initializeUIElements();

    }

    public void showUnderCostReasonDialog(@Nullable SalesLine salesLine, Item item, final UnitOfMeasure unitOfMeasure,
                                          final double qty, final double finalPrice, final boolean closeActivityOnSuccess, String note) {

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialogbox_undercost_reason, null);
        final EditText edtReason = dialogView.findViewById(R.id.edtUndercostReason);
        final Button btnOk = dialogView.findViewById(R.id.btnOk);

        TranslationManager.applyTranslation((Button) dialogView.findViewById(R.id.btnOk));
        TranslationManager.applyTranslation((Button) dialogView.findViewById(R.id.btnCancel));

        final LinearLayout container = dialogView.findViewById(R.id.panelUnderCostReasons);
        container.removeAllViews();
        final ArrayList<CheckBox> checkBoxes = new ArrayList<>();
        // Reads up to ten reasons from the translation keys UnderCostReason1 to UnderCostReason10.
        // A key that translates to blank adds no row, but its checkbox still goes into checkBoxes.
        for (int i = 0; i < 10; i++) {


            View chkLayout = LayoutInflater.from(this).inflate(R.layout.listitem_undercost_reason, null);

            final TextView txt = chkLayout.findViewById(R.id.txt);

            final CheckBox chk = chkLayout.findViewById(R.id.chk);

            checkBoxes.add(chk);


            String reason = TranslationManager.translate("UnderCostReason" + (i + 1)).trim();
            if (!reason.equals("")) {

                txt.setText(reason);
                container.addView(chkLayout);
                // Tapping a reason unchecks all boxes and checks its own. It also copies the text
                // into the edit field and moves the cursor to the end.
                txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        for (CheckBox box : checkBoxes) {
                            box.setChecked(false);
                        }
                        chk.setChecked(true);
                        edtReason.setText(reason);
                        edtReason.setSelection(edtReason.getText().length());

                    }
                });
            }


        }


        btnOk.setOnClickListener(v -> {
            final String reason = String.valueOf(edtReason.getText()).trim();
            // A blank reason only marks the field with an error and leaves the dialog open.
            if (reason.equals("")) {
                edtReason.setError("*");

            } else {
                BasketResultHandler onComplete = new BasketResultHandler(this);
                // With split sales lines enabled and a line given, that line is changed through
                // setLine; otherwise the item goes through setItem with the given note.
                if (AppUtils.getAppSetting().splitSalesLinesEnabled && salesLine != null) {
                    BasketManager.setLine(salesLine, qty, unitOfMeasure, finalPrice, reason, onComplete);
                } else {
                    BasketManager.setItem(item, qty, unitOfMeasure, finalPrice, reason, note, "", 0, false, false, onComplete);
                }

                // finish runs right after the basket call is issued, without waiting for its
                // callback; BasketResultHandler also finishes the activity on success.
                if (closeActivityOnSuccess) {
                    finish();
                }

            }

        });
        dialogManager.showView(dialogView);
    }

    /**
     * Has the public void (View) signature that a layout's android:onClick attribute needs, as do
     * clickHideThis, clickBack and clickDisplayItemDetails.
     */
    public void hideDialog(View v) {
        dialogManager.dismissDialog();
    }

    public void logout() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        // The three flags clear the existing task so back cannot return to this screen;
        // LoginActivity receives LOGOUT set to true.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        loginIntent.putExtra("LOGOUT", true);
        startActivity(loginIntent);
    }

    public void clickHideThis(View v) {
        v.setVisibility(View.GONE);
    }

    public void clickBack(View v) {
        finish();
    }

    public void clickDisplayItemDetails(View view) {


        Intent intent = null;
        if (AppUtils.getAppSetting().newDesignEnabled) {
            intent = new Intent(this, NewItemDetailActivity.class);
        } else {
            intent = new Intent(this, ItemDetailsActivity.class);
        }

        // The clicked view's tag holds the item id; a missing tag becomes the string null.
        String itemId = String.valueOf(view.getTag());
        intent.putExtra("selectedItemId", itemId);

        Item item = realm.where(Item.class).equalTo("id", itemId).findFirst();

        // Starts only for an item found in realm. The older detail screen is also skipped while
        // ItemDetailsActivity.isActivityStateOpen is set.
        if (!AppUtils.getAppSetting().newDesignEnabled) {
            if (item != null && !ItemDetailsActivity.isActivityStateOpen) {
                startActivity(intent);
            }
        } else {
            if (item != null) {
                startActivity(intent);

            }
        }


    }

    /**
     * Prüft das Feld "success" der Serverantwort und zeigt sonst die Fehlermeldung im Dialog an.
     */
    public Boolean checkResponse(JSONObject obj) {

        try {

            // getBoolean and getString throw on a missing key, and the catch turns that into false
            // with no dialog. With success false and an empty message, the translated GeneralError
            // text is shown and false returned.
            if (obj.getBoolean("success")) {

                return true;
            } else {

                String serverMessage = obj.getString("message");
                if (serverMessage.equals("")) {
                    serverMessage = TranslationManager.translate("GeneralError");
                }
                this.dialogManager.showError(serverMessage);

                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public Response.ErrorListener conSessionErrorListener =
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Without connectivity the offline message is shown and the status code is not
                    // examined.
                    if (!ConnectivityChecker.isConnected(getApplicationContext())) {
                        dialogManager.showError(TranslationManager.translate("NotConnectedToInternetError"));
                        return;
                    }

                    try {

                        // A 401 opens LoginActivity with UNAUTHORIZED set and clears the task. A
                        // failure without networkResponse, such as a timeout, throws
                        // NullPointerException here, which is caught and only logged. Any other
                        // status shows nothing.
                        if (error.networkResponse.statusCode == 401) {


                            Intent loginIntent = new Intent(BaseActivity.this, LoginActivity.class);
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            loginIntent.putExtra("UNAUTHORIZED", true);
                            startActivity(loginIntent);
                            return;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

}
