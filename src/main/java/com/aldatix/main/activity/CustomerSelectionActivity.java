/*
 * Customer picker: it loads customers from Realm, narrows them by the app setting for sales person
 * filtering, and shows a filtered grid driven by the search box, a clear button and barcode
 * results. Choosing a customer, by tap or by a customerId extra given at start, sets it as the
 * selected customer, runs the campaign line, parked basket and customer rule steps, then finishes
 * with RESULT_OK. allCustomers is the base set every search starts from, and displayedCustomers is
 * the single list handed to the adapter.
 */
package com.aldatix.main.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.baktat.blgstuttgart.R;
import com.aldatix.base.BarcodeActivity;
import com.aldatix.customer.list.CustomerListAdapter;
import com.aldatix.libraries.core.barcode.camera.ui.BarcodeScannerActivity;
import com.aldatix.main.utils.AppAnalyticsTracker;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.DialogManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.AppSetting;
import com.aldatix.models.Customer;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.utils.KeyboardUtils;
import com.aldatix.shared.utils.KotlinUtils;

import io.realm.Case;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class CustomerSelectionActivity extends BarcodeActivity implements CustomerListAdapter.OnCustomerClickListener {
    /**
     * Customers left after the sales person filter in onCreate; every search narrows this set,
     * never the whole table.
     */
    RealmResults<Customer> allCustomers;
    CustomerListAdapter adapter;
    EditText searchEditText;
    /**
     * Same instance on every adapter.setCustomers call; updateList replaces its contents rather
     * than the reference.
     */
    List<Customer> displayedCustomers = new ArrayList<>();
    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            filterCustomers(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    GridView listView;
    TextView titleTextView;
    FrameLayout swipeContainer;
    Intent callIntent;
    View clearButton;

    /**
     * Splits on single spaces and chains one case-insensitive contains filter on the search field
     * per keyword, skipping keywords of one character or none (from repeated spaces); e.g. "a
     * mueller berlin" filters on "mueller" then "berlin", while "a b" returns all of allCustomers.
     */
    private RealmResults<Customer> searchCustomers(String containingText) {
        String[] keywords = containingText.split(" ");

        RealmResults<Customer> realmResults = allCustomers.where().findAll();

        for (String keyword : keywords) {
            if (keyword.length() > 1) {
                realmResults = realmResults
                        .where().contains("search", keyword, Case.INSENSITIVE)
                        .findAll();
            }
        }
        return realmResults;
    }


    /**
     * If no customer that is not deleted has this id, the progress closes and the screen ends
     * without a result; otherwise the campaign line and parked basket checks run after the
     * customer is set.
     */
    private void selectCustomer(String customerCode) {
        AppAnalyticsTracker.trackAction("setCustomerAndGoToMain", pageName);
        dialogManager.showProgressMessage("");

        Customer cus = Customer.getCustomer(realm, customerCode);
        final Customer selectedCustomer = cus;

        if (selectedCustomer == null) {
            dialogManager.dismissDialog();
            finish();
            return;
        }
        AppUtils.setSelectedCustomer(cus);

        AppUtils.checkCampaignLines(realm);
        AppUtils.checkParkedBaskets(realm);

        // The result and finish happen only in this callback, so the screen stays open until
        // applyCustomerRules calls it.
        utils.applyCustomerRules(realm, selectedCustomer.id, () -> {

            Log.d("ActivitySelectCustomer", "onPostExecute: " + selectedCustomer.id);
            setResult(RESULT_OK);
            finish();
        });
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For app type one the current basket header and selected customer are cleared on entry,
        // before any new selection.
        if (AppUtils.isAppTypeOne()) {
            BasketManager.invalidateCurrentHeader();

            AppUtils.setSelectedCustomer(null);
        }

        String customerId = getIntent().getStringExtra("customerId");

        // With a customerId extra the customer is selected directly and no layout is inflated, so
        // the view fields stay null on this path.
        if (customerId != null) {
            selectCustomer(customerId);
        } else {
            setContentView(R.layout.activity_customer_selection);

            listView = findViewById(R.id.listView);

            searchEditText = findViewById(R.id.edtSearch);

            clearButton = findViewById(R.id.btnClearText);
            clearButton.setOnClickListener(v -> {
                searchEditText.setText("");
                filterCustomers("");
            });

            adapter = new CustomerListAdapter(this);
            adapter.setOnCustomerClickListener(this);
            listView.setAdapter(adapter);

            searchEditText.addTextChangedListener(searchWatcher);

            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;

                    // Only the search action is handled; returning false for others leaves them to
                    // the default editor behaviour.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        KeyboardUtils.hideKeyboardFor(v.getContext(), searchEditText);
                        filterCustomers(AppUtils.stripAccents(searchEditText.getText().toString()));

                        handled = true;

                        AppAnalyticsTracker.trackAction("searchButtonPressed", pageName);
                    }
                    return handled;
                }
            });

            titleTextView = findViewById(R.id.txtMainTitle);

            if (AppUtils.isTablet()) {
                listView.setNumColumns(2);
            }

            swipeContainer = findViewById(R.id.swipeContainer);


            allCustomers = Customer.getCustomers(realm);


            // 1 keeps customers of the current user's sales person code plus those with an empty
            // or null code; 2 keeps customers whose sales area is among the user's codes, or all
            // when the user has none; 3 and any other value keep everything.
            switch (AppUtils.getAppSetting().applySalesPersonFilterToCustomerType) {
                case AppSetting.CustomerFilterTypes.FOR_SALES_PERSON: {
                    allCustomers = allCustomers.where().beginGroup().equalTo("salesPersonCode", AppUtils.getUser().code).or().isEmpty("salesPersonCode").or().isNull("salesPersonCode").endGroup().findAll();

                }
                break;
                case AppSetting.CustomerFilterTypes.FOR_SALES_AREA: {
                    List<String> codes = AppUtils.getUser().salesAreaCodes;
                    if (codes.size() > 0) {
                        allCustomers = allCustomers.where().in("salesAreaCode", codes.toArray(new String[0])).findAll();

                    }

                }
                break;
                case 3:
                    break;
            }

            filterCustomers("");


        }
    }

    /**
     * Strips accents, shows the clear button only for non-empty text, and searches only from three
     * characters up; shorter text shows all customers or none, depending on the user's
     * show-customers-at-search setting. The title shows the count, e.g. "12 Customers", and the
     * list container hides when nothing matches.
     */
    public void filterCustomers(String text) {

        text = AppUtils.stripAccents(text);

        if (text.length() > 0) {
            clearButton.setVisibility(View.VISIBLE);

        } else {
            clearButton.setVisibility(View.GONE);

        }

        if (text.length() > 2) {
            RealmResults<Customer> foundCustomers = searchCustomers(text);

            updateList(foundCustomers);
        } else if (AppUtils.getUser().getShowCustomersAtSearch()) {
            updateList(allCustomers);

        } else {
            updateList(new ArrayList<Customer>());
        }
        adapter.setCustomers(displayedCustomers);

        String messageText = displayedCustomers.size() + " " + TranslationManager.translate("Customers");

        if (displayedCustomers.size() > 0) {
            swipeContainer.setVisibility(View.VISIBLE);
        } else {
            messageText = "0 " + TranslationManager.translate("Customers");


            swipeContainer.setVisibility(View.GONE);
        }
        titleTextView.setText(messageText);
    }


    @Override
    protected void onBarcodeResult(String result, boolean isManual) {

        // setText also fires searchWatcher, which filters on the same text.
        searchEditText.setText(result);
        filterCustomers(result);

    }

    /**
     * Copies into displayedCustomers instead of replacing it, so the list already given to the
     * adapter sees the new rows.
     */
    public void updateList(List<Customer> foundCustomers) {
        displayedCustomers.clear();
        displayedCustomers.addAll(foundCustomers);


    }

    @Override
    public void onCustomerSelected(String customerCode) {

        KeyboardUtils.hideKeyboardFor(this, searchEditText);

        // controlSelectedCustomer decides when this click listener runs; only the listener calls
        // selectCustomer.
        KotlinUtils.controlSelectedCustomer(this, realm, customerCode, (dialogInterface, i) ->

                selectCustomer(customerCode), null);
    }


    /**
     * The tapped view must be a TextView whose text is the number. Without CALL_PHONE permission
     * the intent is stored and permission is requested, and onRequestPermissionsResult starts it.
     */
    public void clickCall(View view) {
        String to = String.valueOf(((TextView) view).getText());

        if (to.equals("")) {
            dialogManager.showError(TranslationManager.translate("PhoneNumberIsNotValid"));
        } else {

            callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + to));
            if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Permission is not granted; the call is started once the user answers
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 2);
            } else {
                startActivity(callIntent);

            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Starts the stored call intent whatever the grant result; any exception, such as the
        // SecurityException raised when the permission was denied, is discarded, so no call
        // follows.
        try {
            startActivity(callIntent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the scanner with request code 10 and keepLatestFlashStatus turned off.
     */
    public void readBarcode(View view) {
        Intent intent = new Intent(this, BarcodeScannerActivity.class);
        intent.putExtra("keepLatestFlashStatus", false);

        startActivityForResult(intent, 10);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never leaves this screen; a toast is shown instead.
        DialogManager.showToast(TranslationManager.translate("FunctionIsNotAvailableOnDevice"));
    }

    /**
     * Both launchers build the same intent, with an optional customerId that makes the screen
     * select that customer at once, and differ only in the request code (6 here, 2 for
     * startChangeCustomer), by which the caller tells the results apart.
     */
    public static void startSelection(Activity activity, @Nullable String code) {
        Intent intent = new Intent(activity, CustomerSelectionActivity.class);

        if (code != null) {
            intent.putExtra("customerId", code);
        }

        activity.startActivityForResult(intent, 6);
    }

    public static void startChangeCustomer(Activity activity, @Nullable String code) {
        Intent intent = new Intent(activity, CustomerSelectionActivity.class);
        if (code != null) {
            intent.putExtra("customerId", code);
        }

        activity.startActivityForResult(intent, 2);
    }
}
