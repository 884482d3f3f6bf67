/*
 * Shows one item's card for the selected customer and lets the user put it into the basket in a
 * chosen unit of measure, optionally at an adjusted price. onCreate loads the item from the local
 * Realm by the "selectedItemId" extra and builds one tab per unit. Choosing a tab runs
 * selectUnitOfMeasure, which fills the quantity field and three linked price fields: base-unit
 * price, selected-unit price and percentage. Touch listeners record in the ...Changing flags which
 * price field the user is editing, and a shared text watcher recomputes the other two fields from
 * that one only. Barcode scans and the "ADD_TO_BASKET", "TAB" and "FINISH_ACTIVITY" broadcasts add
 * the item, switch units or close the card, and addItemToBasket hands customPriceForSelectedUnit
 * to BasketManager.
 */
package com.aldatix.item.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baktat.blgstuttgart.R;
import com.aldatix.EdafApplication;
import com.aldatix.base.BarcodeActivity;
import com.aldatix.basket.activity.FullscreenCountActivity;
import com.aldatix.globals.LibraryGlobals;
import com.aldatix.main.utils.AppAnalyticsTracker;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.BasketManagerCallback;
import com.aldatix.managers.ConnectionManager;
import com.aldatix.managers.DialogManager;
import com.aldatix.managers.ImageManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.DepositReference;
import com.aldatix.models.Item;
import com.aldatix.models.LastPrice;
import com.aldatix.models.Prices;
import com.aldatix.models.SalesLine;
import com.aldatix.models.UnitOfMeasure;
import com.aldatix.shared.activities.ImageViewerActivity;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.utils.BarcodeHandler;
import com.aldatix.shared.utils.KeyboardUtils;
import com.aldatix.shared.utils.WHFormatter;
import com.aldatix.shared.views.TextEntryView;
import com.aldatix.shared.views.mEditTextItemDetail;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scans arrive through the inherited onBarcodeResult hook. Fields used here but not declared here,
 * such as realm, dialogManager, pageName and conSessionErrorListener, come from BarcodeActivity or
 * its ancestors.
 */
@SuppressLint({"ClickableViewAccessibility", "InflateParams"})
public class ItemDetailsActivity extends BarcodeActivity {
    // Static, so it is shared by every instance and readable from other classes. onCreate and
    // onResume set it to true and onDestroy sets it to false once no other instance remains.
    public static Boolean isActivityStateOpen = false;
    private static int openInstanceCount = 0;

    private ImageView btnShowPriceGroupPrices;
    private mEditTextItemDetail edtBasketCount;
    private AppCompatImageView imgItemImage;
    private UnitOfMeasure selectedUnitOfMeasure;
    private EditText edtSelectedUnitCustomPrice;
    private EditText edtPercentage;
    private EditText edtCustomPriceBase;
    private TabLayout tabLayout;
    private TextView txtCustomPriceBase;
    private TextView txtSelectedUnitCustomPrice;
    private LinearLayout panelDepositItems;
    private LinearLayout panelItemLastPrice;
    private Item item;
    private LinearLayout panelItemBuyMorePrice;
    private ImageView btnDeleteFromBasket;

    // Quantity passed in through the "count" extra. It prefills the quantity field in onCreate,
    // and in selectUnitOfMeasure when the item is not yet in the basket for that unit; onDestroy
    // clears it.
    private String count = "";
    private boolean fromCamera = false;
    private AppCompatTextView brandCode;
    private LinearLayout brandLayout;
    private AppCompatImageView brandVisual;
    // Price per selected unit that is sent to BasketManager. Every tab change resets it to the
    // unit's list price, and setCustomPriceForUnits overwrites it whenever a price field or the
    // percentage is edited.
    private double customPriceForSelectedUnit;
    private TextView txtDescription;
    private TextView txtItemId;
    private TextView txtName;
    private TextView txtTax;
    private TextView txtInventoryQuantity;
    // These four flags name the field the user is editing. setCustomPriceForUnits acts only when
    // exactly the matching flag is set and the changed field's id matches, so its own setText
    // calls on the other fields do not feed back into each other.
    private Boolean isSelectedUnitPriceChanging = false;
    private Boolean isBasePriceChanging = false;
    private Boolean isPercentageChanging = false;
    private Boolean isBasketCountChanging = false;
    private AppCompatImageView itemIsLikeView;
    // Locale-aware parser built from EdafApplication.getLocale(). It is used only when
    // Double.parseDouble rejects the text, for example text with a decimal comma.
    private NumberFormat numberFormat;

    private View imgWasSold;

    // On each selection, the tab's object, cast to UnitOfMeasure, becomes selectedUnitOfMeasure,
    // and selectUnitOfMeasure refreshes quantity, prices and deposits for it. Unselecting or
    // reselecting a tab does nothing.
    final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            selectedUnitOfMeasure = (UnitOfMeasure) tab.getTag();
            selectUnitOfMeasure();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    // A blank quantity, or one that cannot be parsed, returns without any message. On success the
    // card always closes, and on tablets with the quantity panel enabled a FullscreenCountActivity
    // summary opens first. An under-cost error reopens the flow through showUnderCostReasonDialog
    // with the same item, unit, quantity, price and note; any other error is only toasted.
    private void addItemToBasket(View view, String note) {
        KeyboardUtils.hideKeyboardFor(this, edtBasketCount);
        String cnt = String.valueOf(edtBasketCount.getText()).trim();

        if (cnt.equals("")) {
            return;
        }

        final double quantity;

        try {
            // A comma is turned into a dot before parsing, so "2,5" becomes 2.5.
            quantity = Double.parseDouble(cnt.replace(",", "."));
        } catch (Exception e) {
            return;
        }

        // Passes customPriceForSelectedUnit, which may carry the user's adjustment, and the note
        // from the notes dialog or "" from the plain add button.
        BasketManager.setItem(item, quantity, selectedUnitOfMeasure, customPriceForSelectedUnit, "", note, "", 0, false, false, new BasketManagerCallback() {
            @Override
            public void onSuccess(@Nullable String message) {
                if (AppUtils.isTablet() && AppUtils.getUser().getShowQuantitPanel()) {
                    String txt1 = AppUtils.formatQuantity(quantity) + " " + selectedUnitOfMeasure.realmGet$name();
                    // For a non-base unit the summary reads, for example, "3 Box" plus " (12 x
                    // Piece)" when the box holds 12 base units. For the base unit itself the
                    // bracketed part is cleared on the next line.
                    String txt4 = " (" + selectedUnitOfMeasure.realmGet$quantityPer() + " x " + item.objBaseUnitOfMeasure.realmGet$name() + ")";
                    if (selectedUnitOfMeasure.realmGet$code().equals(item.objBaseUnitOfMeasure.realmGet$code()))
                        txt4 = "";
                    Intent intent = new Intent(ItemDetailsActivity.this, FullscreenCountActivity.class);
                    intent.putExtra("txt1s", txt1);
                    intent.putExtra("txt2s", item.name);
                    intent.putExtra("txt4s", txt4);
                    // The third line shows the basket's total quantity after the add, followed by
                    // the translated word for piece.
                    intent.putExtra("txt3s", BasketManager.getTotalQuantityOfBasket() + "  " + TranslationManager.translate("Piece"));
                    startActivity(intent);
                }

                finish();
            }

            @Override
            public void onError(@NotNull BasketManager.Error error) {
                if (error.getCode() != BasketManager.Error.ErrorCode.UNDERCOSTREASONREQUIRED) {
                    DialogManager.showToast(error.getMessage());
                } else {
                    // The final true and the note are passed through, so the reason dialog can
                    // finish the same add that BasketManager refused.
                    showUnderCostReasonDialog(null, item, selectedUnitOfMeasure, quantity, customPriceForSelectedUnit, true, note);
                }
            }
        });
    }

    // Applies a price picked on another screen, read by checkChangingPrice. Setting
    // isSelectedUnitPriceChanging before the setText makes the watcher on the selected-unit field
    // derive the base price, the percentage and customPriceForSelectedUnit from the new price.
    private void arrangeForChangedPrice(double price, int minQuantity) {
        isSelectedUnitPriceChanging = true;

        txtCustomPriceBase.setText(item.objBaseUnitOfMeasure.realmGet$name());
        txtSelectedUnitCustomPrice.setText(selectedUnitOfMeasure.realmGet$name());
        double quantity;
        try {
            quantity = Double.parseDouble(edtBasketCount.getText().toString().replace(",", "."));
        } catch (NumberFormatException e) {
            quantity = 0;
        }

        addTextChangeWatcher(edtCustomPriceBase);
        addTextChangeWatcher(edtSelectedUnitCustomPrice);
        addTextChangeWatcher(edtPercentage);

        // A minimum of 0 means none. Otherwise a quantity at or below it is raised to it; for
        // example, 1 with a minimum of 6 becomes 6. The price is written after it, so the
        // count's repricing does not replace it.
        if (minQuantity != 0) {
            if (quantity <= minQuantity) {
                edtBasketCount.setText("" + minQuantity);
            }
        }
        edtSelectedUnitCustomPrice.setText(AppUtils.formatPriceValue(price));
    }

    // The price panel is active only when the app is of type one and the settings allow price
    // adjustment; otherwise the whole panel is hidden. The watchers are added before the fields
    // are filled. All flags are still false at that point, so filling the fields triggers no
    // recalculation until basketCountChanged sets one.
    private void arrangeForSalesperson() {
        final View view = this.findViewById(R.id.panelCustomPricePanel);
        if (AppUtils.isAppTypeOne() && AppUtils.getAppSetting().getAllowPriceAdjustment()) {
            txtCustomPriceBase.setText(item.objBaseUnitOfMeasure.realmGet$name());
            txtSelectedUnitCustomPrice.setText(selectedUnitOfMeasure.realmGet$name());

            addTextChangeWatcher(edtCustomPriceBase);
            addTextChangeWatcher(edtSelectedUnitCustomPrice);
            addTextChangeWatcher(edtPercentage);

            addTouchListenerForEditText(edtCustomPriceBase);
            addTouchListenerForEditText(edtBasketCount);
            addTouchListenerForEditText(edtSelectedUnitCustomPrice);
            addTouchListenerForEditText(edtPercentage);

            // The base field starts from the base unit's own list price rather than a value
            // derived from the selected unit.
            edtCustomPriceBase.setText(AppUtils.formatPriceValue(item.objBaseUnitOfMeasure.realmGet$price()));
            edtSelectedUnitCustomPrice.setText(AppUtils.formatPriceValue(selectedUnitOfMeasure.realmGet$price()));
            edtPercentage.setText("0");
            // Replaces the list price with the quantity-dependent price for the current quantity
            // and customer price group.
            basketCountChanged();
        } else {
            view.setVisibility(View.GONE);
        }
    }

    // Asks the item for its actual price at this quantity, unit and customer price group, then
    // writes it into the selected-unit field. Because isSelectedUnitPriceChanging is set first,
    // the watcher on that field updates the base price, the percentage and
    // customPriceForSelectedUnit too. Empty text is ignored, and parse or lookup failures are
    // swallowed, so the price stays as it was.
    private void basketCountChanged() {
        String quantity = String.valueOf(edtBasketCount.getText());

        if (!quantity.equals("")) {
            try {
                double qty = Double.parseDouble(quantity.replace(",", "."));
                double price = item.getActualPrice(selectedUnitOfMeasure, qty, AppUtils.getSelectedCustomer().priceGroup);
                isSelectedUnitPriceChanging = true;
                edtSelectedUnitCustomPrice.setText(AppUtils.formatPriceValue(price));
            } catch (Exception ignored) {
            }
        }
    }

    // isLiked is the state before the toggle. True sends a POST to "items/<id>/likes" and false
    // sends a PUT. Only a successful response changes the stored flag: the item is looked up again
    // by id and, if still present, saved with !isLiked.
    private void changeItemIsLiked(final AppCompatImageView view, final String itemId, final boolean isLiked) {
        final String urlPart = "items/" + itemId + "/likes";
        final Response.Listener responseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                realm.beginTransaction();
                Item item = realm.where(Item.class).equalTo("id", itemId).findFirst();
                if (item != null) {
                    item.isLiked = !isLiked;
                    realm.copyToRealmOrUpdate(item);
                }

                realm.commitTransaction();
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Revert the optimistic icon change
                if (view != null) {
                    // The icon is set back to match isLiked, the state before the click, undoing
                    // the change clickChangeItemLike showed in advance.
                    view.setImageDrawable(view.getResources().getDrawable(isLiked ? R.drawable.ic_favorite : R.drawable.ic_favorite_border));
                }
            }
        };
        if (isLiked) {
            ConnectionManager.postRequest(urlPart, null, responseListener, errorListener);
        } else {
            ConnectionManager.putRequest(urlPart, null, responseListener, errorListener);
        }
    }

    // Consumes values that another screen leaves in LibraryGlobals, and runs on every onResume. It
    // acts only when both prices are non-zero and the code is non-empty: it selects the tab whose
    // unit code matches, then applies the selected-unit price and minimum quantity.
    private void checkChangingPrice() {
        String prCode = LibraryGlobals.findInstance().getString("PRICE_GROUP_CODE", "");
        double baseUnitOfMeasurePrice = LibraryGlobals.findInstance().getDouble("BASE_UNIT_OF_MEASURE_PRICE");
        double selectedUnitOfMeasurePrice = LibraryGlobals.findInstance().getDouble("SELECTED_UNIT_OF_MEASURE_PRICE");
        int minimumQuantity = LibraryGlobals.findInstance().getInt("MINIMUM_QUANTITY", 0);
        if (baseUnitOfMeasurePrice != 0 && selectedUnitOfMeasurePrice != 0 && !prCode.equals("")) {
            for (int q = 0; q < tabLayout.getTabCount(); q++) {
                // Compares each tab's unit code with the stored code; a tab selected by this loop
                // goes through tabSelectedListener.
                if (((UnitOfMeasure) tabLayout.getTabAt(q).getTag()).realmGet$code().equals(prCode)) {
                    tabLayout.getTabAt(q).select();
                }
            }
            arrangeForChangedPrice(selectedUnitOfMeasurePrice, minimumQuantity);
            // All four keys are reset straight after use, so a later resume does not apply the
            // same price again.
            LibraryGlobals.findInstance().putString("PRICE_GROUP_CODE", "");
            LibraryGlobals.findInstance().putDouble("BASE_UNIT_OF_MEASURE_PRICE", 0.0);
            LibraryGlobals.findInstance().putDouble("SELECTED_UNIT_OF_MEASURE_PRICE", 0.0);
            LibraryGlobals.findInstance().putInt("MINIMUM_QUANTITY", 0);
        }
    }

    // Fills the header from the item. The name view keeps the item as its tag. A null or empty
    // description hides its view, and a missing brand hides the brand row. The brand image loads
    // only when a visual URL exists.
    private void prepareItemDetail(Item item) {
        txtName.setText(item.name);
        txtName.setTag(item);
        txtItemId.setText(item.id);
        txtTax.setText(item.getVatPercentageStr());
        txtInventoryQuantity.setText(item.getInventoryTxt());
        txtInventoryQuantity.setBackgroundResource(item.getInventoryStatusColor());

        ImageManager.loadImage(imgItemImage, item.getVisual());

        // The note button is hidden when sales line comments are disabled in the settings.
        if (!AppUtils.getAppSetting().salesLineCommentEnabled) {
            findViewById(R.id.lineNoteButton).setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the marker's space in the layout when the item was not
        // sold to this customer.
        imgWasSold.setVisibility(View.INVISIBLE);
        if (item.getSoldToCustomer()) {
            imgWasSold.setVisibility(View.VISIBLE);
        }


        itemIsLikeView.setImageDrawable(getResources().getDrawable(item.isLiked ? R.drawable.ic_favorite : R.drawable.ic_favorite_border));

        if (item.description != null) {
            if (item.description.isEmpty()) {
                txtDescription.setVisibility(View.GONE);
            } else {
                txtDescription.setText(item.description);
            }
        } else {
            txtDescription.setVisibility(View.GONE);
        }

        if (item.brand != null) {
            brandCode.setText(item.brand.getCode());
            if (item.brand.getVisualUrl() != null) {
                ImageManager.loadCircularImage(this, brandVisual, item.brand.getVisualUrl());
            }
        } else {
            brandLayout.setVisibility(View.GONE);
        }
    }

    // Binds every view field. onCreate calls this right after setContentView and before anything
    // reads these fields.
    private void prepareUIElements() {
        panelDepositItems = this.findViewById(R.id.panelDeposit);
        panelItemLastPrice = this.findViewById(R.id.panelItemLastPrice);
        panelItemBuyMorePrice = this.findViewById(R.id.panelItemBuyMorePrice);
        txtCustomPriceBase = this.findViewById(R.id.txtCustomPriceBase);
        txtSelectedUnitCustomPrice = this.findViewById(R.id.txtSelectedUnitCustomPrice);
        edtCustomPriceBase = this.findViewById(R.id.edtCustomPriceBase);
        edtSelectedUnitCustomPrice = this.findViewById(R.id.edtSelectedUnitCustomPrice);
        edtPercentage = this.findViewById(R.id.edtPercentage);
        itemIsLikeView = this.findViewById(R.id.imgIsLiked);

        btnShowPriceGroupPrices = this.findViewById(R.id.show_price_group_prices);
        btnDeleteFromBasket = findViewById(R.id.btnDeleteFromBasket);

        edtBasketCount = this.findViewById(R.id.edtBasketCount);

        tabLayout = findViewById(R.id.tab_layout);
        imgWasSold = findViewById(R.id.imgWasSold);
        imgItemImage = this.findViewById(R.id.imgVisual);
        txtName = findViewById(R.id.txtMainTitle);
        txtDescription = findViewById(R.id.txtDescription);
        txtItemId = findViewById(R.id.tvItemId);
        txtTax = findViewById(R.id.txtTax);
        txtInventoryQuantity = findViewById(R.id.txtInventoryQuantity);
        brandVisual = findViewById(R.id.brandVisual);
        brandCode = findViewById(R.id.brandCode);
        brandLayout = findViewById(R.id.brandLayout);
    }

    // Adds one row per locally stored LastPrice for this item and the selected customer: quantity
    // with unit code, document number with the first ten characters of the date, and the price.
    // The panel becomes visible only if at least one row exists. Rows are appended without
    // clearing the old ones, and a date shorter than ten characters throws.
    private void setLastPricesToView() {
        RealmResults<LastPrice> lastPrices = realm.where(LastPrice.class).equalTo("itemId", item.id)
                .equalTo("customerId", AppUtils.getSelectedCustomer().id).findAll();
        for (LastPrice row : lastPrices) {
            View view = LayoutInflater.from(this).inflate(R.layout.listitem_item_detail_extra_lists, null);
            TextView txtQuantity = view.findViewById(R.id.txtQuantity);
            TextView tvName = view.findViewById(R.id.tvName);
            TextView txtDescription = view.findViewById(R.id.txtDescription);
            txtQuantity.setText(row.quantity + " " + row.unitCode);
            tvName.setText(row.documentNo + " - " + row.date.substring(0, 10));
            txtDescription.setText(row.getPrice());
            panelItemLastPrice.setVisibility(View.VISIBLE);
            panelItemLastPrice.addView(view);
        }
    }

    // Every change to the field, including setText from code, goes to setCustomPriceForUnits with
    // that field's id. The flags then decide whether anything is recomputed.
    void addTextChangeWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setCustomPriceForUnits(s, editText.getId());
            }
        });
    }

    // Returns false, so the touch still reaches the field's normal handling for focus and cursor.
    // Touching the quantity field arms the selected-unit flag, so the price that
    // basketCountChanged writes spreads to the base price and the percentage;
    // isBasketCountChanging is left as it was.
    void addTouchListenerForEditText(final EditText editText) {
        // Remember which field the user is editing so the other price fields follow it
        editText.setOnTouchListener((v, e) -> {
            if (editText == edtSelectedUnitCustomPrice) {
                isPercentageChanging = isBasePriceChanging = false;
                isSelectedUnitPriceChanging = true;
                isBasketCountChanging = false;

            } else if (editText == edtCustomPriceBase) {
                isPercentageChanging = isSelectedUnitPriceChanging = isBasketCountChanging = false;
                isBasePriceChanging = true;

            } else if (editText == edtPercentage) {
                isBasePriceChanging = isSelectedUnitPriceChanging = isBasketCountChanging = false;
                isPercentageChanging = true;
            } else if (editText == edtBasketCount) {
                isSelectedUnitPriceChanging = true;
                isBasePriceChanging = isPercentageChanging = false;
            }

            KeyboardUtils.showSoftInputDelayed(v.getContext(), editText);
            return false;
        });
    }

    // For each unit, lists the minimum-quantity prices that apply to the customer: one row per
    // price with minimum quantity, unit code and price. The panel starts hidden and is shown as
    // soon as any unit has at least one row.
    void arrangeBuyMorePrices() {
        panelItemBuyMorePrice.setVisibility(View.GONE);

        if (item.itemUnitOfMeasures != null && item.itemUnitOfMeasures.size() > 0) {

            for (UnitOfMeasure uom : item.itemUnitOfMeasures) {

                // A price applies if it is type 1 for this customer's id, type 2 for the
                // customer's price group, or type 3 with no further condition.
                RealmResults<Prices> minQtyPrices = uom.realmGet$minimumQuantityPrices().where()
                        .beginGroup().equalTo("type", 1).and().equalTo("code", AppUtils.getSelectedCustomer().id).endGroup()
                        .or().beginGroup().equalTo("type", 2).and().equalTo("code", AppUtils.getSelectedCustomer().priceGroup).endGroup()
                        .or().equalTo("type", 3).findAll();

                if (minQtyPrices != null && minQtyPrices.size() > 0) {
                    for (Prices row : minQtyPrices) {
                        View view = LayoutInflater.from(this).inflate(R.layout.listitem_item_detail_extra_lists, null);
                        TextView txtQuantity = view.findViewById(R.id.txtQuantity);
                        TextView tvName = view.findViewById(R.id.tvName);
                        TextView txtDescription = view.findViewById(R.id.txtDescription);
                        txtQuantity.setText(String.valueOf(row.minimumQuantity));
                        tvName.setText(uom.realmGet$code());
                        txtDescription.setText(String.valueOf(row.getPrice()));
                        panelItemBuyMorePrice.addView(view);
                    }

                    panelItemBuyMorePrice.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // Hidden unless the setting enables last prices on the item card. Type 1 reads local data.
    // Types 2 and 3 fetch "customers/<customerId>/lastprices/<itemId>", handled by
    // lastPriceResponseListener. Any other type shows nothing.
    void arrangeLastPrices() {
        panelItemLastPrice.setVisibility(View.GONE);

        if (!AppUtils.getAppSetting().getShowLastPriceOnItemCard()) {
            return;
        }

        switch (AppUtils.getAppSetting().itemLastPriceType) {
            case 1:
                setLastPricesToView();
                break;
            case 2:
            case 3:
                ConnectionManager.getRequest("customers/" + AppUtils.getSelectedCustomer().id + "/lastprices/" + item.id, lastPriceResponseListener, conSessionErrorListener);
                break;
        }
    }

    // Runs on every unit change. It rebuilds the deposit rows for deposit references whose unit
    // code equals the selected unit's code, showing quantity, deposit item name and the deposit
    // item's sales-unit price. The panel becomes visible only when a row matches.
    public void checkForDeposit() {
        panelDepositItems.setVisibility(View.GONE);

        if (item.hasDeposit) {
            RealmResults<DepositReference> depositReferences = realm.where(DepositReference.class).equalTo("itemId", item.id).findAll();
            // Remove all rows except the first child
            for (int q = panelDepositItems.getChildCount() - 1; q > 0; q--) {
                panelDepositItems.removeViewAt(q);
            }

            for (int i = 0; i < depositReferences.size(); i++) {
                if (selectedUnitOfMeasure.realmGet$code().equals(depositReferences.get(i).unitOfMeasureCode)) {
                    final DepositReference row = depositReferences.get(i);
                    Item depositItem = row.deopositItem;
                    View view = LayoutInflater.from(this).inflate(R.layout.listitem_item_detail_extra_lists, null);
                    TextView txtQuantity = view.findViewById(R.id.txtQuantity);
                    TextView tvName = view.findViewById(R.id.tvName);
                    TextView txtDescription = view.findViewById(R.id.txtDescription);

                    txtQuantity.setText(AppUtils.formatQuantity(row.quantity));
                    tvName.setText(depositItem.name);
                    txtDescription.setText(AppUtils.formatPrice(depositItem.getSalesUnitOfMeasure().realmGet$price()));

                    panelDepositItems.setVisibility(View.VISIBLE);
                    panelDepositItems.addView(view);
                }
            }

        } else {
            panelDepositItems.setVisibility(View.GONE);
        }
    }

    // Focus is cleared from the quantity field before the default back handling closes the card.
    @Override
    public void clickBack(View view) {
        edtBasketCount.clearFocus();
        super.onBackPressed();
    }

    // Shared by the add button, the keyboard's Done action and the "ADD_TO_BASKET" broadcast. It
    // always adds with an empty note.
    public void clickChangBasketCount(View view) {
        AppAnalyticsTracker.trackAction("addToBasketButtonClicked", pageName);
        addItemToBasket(view, "");
    }

    // Flips the icon to the opposite of the stored state before the request returns. The stored
    // flag changes only on success, and the error listener restores the icon.
    public void clickChangeItemLike(View view) {
        AppAnalyticsTracker.trackAction("likeButtonPressed", pageName);
        AppCompatImageView imgLike = (AppCompatImageView) view;
        imgLike.setImageDrawable(imgLike.getResources().getDrawable(item.isLiked ? R.drawable.ic_favorite_border : R.drawable.ic_favorite));
        changeItemIsLiked(imgLike, item.id, item.isLiked);
    }

    // Removes the basket line for this item and unit, then closes the card. Nothing happens when
    // there is no such line, and errors are silently ignored.
    public void clickDeleteFromBasket(View view) {
        AppAnalyticsTracker.trackAction("removeFromBasketButtonClicked", pageName);
        SalesLine salesLine = BasketManager.getBasketLineOfItem(item, selectedUnitOfMeasure);
        if (salesLine != null) {
            BasketManager.deleteLine(salesLine, new BasketManagerCallback() {
                @Override
                public void onSuccess(@Nullable String message) {
                    finish();
                }

                @Override
                public void onError(@NotNull BasketManager.Error error) {

                }
            });
        }
    }

    // With split sales lines disabled, the dialog is prefilled with the note of the top-level line
    // (parentLineNo 0) for this item and unit. With splitting enabled it opens empty. Confirming
    // adds the item with the entered note.
    public void clickShowSalesLineNotes(View v) {
        AppAnalyticsTracker.trackAction("showSalesLineNotesPressed", pageName);
        String note = null;
        if (!AppUtils.getAppSetting().splitSalesLinesEnabled) {
            SalesLine line = (SalesLine) BasketManager.getSalesHeader().realmGet$lines().where().equalTo("parentLineNo", 0).equalTo("item.id", item.id).equalTo("unitOfMeasure.id", selectedUnitOfMeasure.realmGet$id()).findFirst();
            if (line != null) {
                note = line.realmGet$note();
            }
        }
        dialogManager.showConfirmDialog(note, TranslationManager.translate("AddToBasket"), null, new TextEntryView.PositiveButtonClickListener() {
            @Override
            public void onClickPositiveButton(MaterialButton b, String message) {
                addItemToBasket(b, message);
            }
        });
    }

    // Returns when the item has no visual.
    public void clickZoomImage(View view) {
        if (item.getVisual() == null)
            return;

        Intent imageViewerIntent = new Intent(ItemDetailsActivity.this, ImageViewerActivity.class);
        imageViewerIntent.putExtra("itemVisualPath", item.getVisual());
        edtBasketCount.clearFocus();
        startActivity(imageViewerIntent);
    }

    @Override
    protected void onBarcodeResult(final String barcode, boolean fromCamera) {
        // Eight or more characters are treated as an item barcode and switch to that item's card,
        // either at once when the user's auto-switch setting is on or after a yes/no dialog.
        // Shorter scans become broadcasts for this card's own receiver.
        if (barcode.length() >= 8) {
            if (AppUtils.getUser().getAutoSwitchItemViews()) {
                // The card is closed before the handler opens the scanned item.
                finish();
                BarcodeHandler.handleBarcode(ItemDetailsActivity.this, barcode);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(TranslationManager.translate("AreYouSureToSwitchBetweenItems"));
                builder.setPositiveButton(TranslationManager.translate("Yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                        // Uses the application context because this activity is already finishing.
                        BarcodeHandler.handleBarcode(getApplicationContext(), barcode);
                    }
                });
                builder.setNegativeButton(TranslationManager.translate("No"), null);
                builder.setCancelable(true);
                builder.show();
            }
        } else {
            // Short scans carry a tab key or a quantity instead of an item barcode
            String action = "ADD_TO_BASKET";
            String cnt;

            Intent intent = new Intent();

            // A tab character means "TAB", which moves to another unit tab. Any other short scan
            // is sent as "ADD_TO_BASKET" with the scanned text as "count".
            if (barcode.contains("\t")) {
                action = "TAB";
            } else {
                cnt = barcode;
                intent.putExtra("count", cnt);
            }

            intent.setAction(action);
            // Restricting the broadcast to this package matches the non-exported receiver
            // registered in onCreate.
            intent.setPackage(EdafApplication.getInstance().getPackageName());
            EdafApplication.getInstance().sendBroadcast(intent);
        }
    }

    // Order matters: the views are bound before the listeners, the tab listener is added before
    // the tabs, and the tabs are built before the price panels, which read selectedUnitOfMeasure.
    // Any exception in the main block closes the card.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openInstanceCount++;
        try {
            setContentView(R.layout.activity_item_details);

            numberFormat = NumberFormat.getInstance(EdafApplication.getLocale());
            dialogManager = new DialogManager(this);
            // The DialogManager and the open flag are set up before any view work, so onDestroy
            // can rely on them even if setup fails later.
            isActivityStateOpen = true;

            prepareUIElements();

            setOnTouchListener(edtPercentage);
            setOnTouchListener(edtCustomPriceBase);
            setOnTouchListener(edtSelectedUnitCustomPrice);
            setOnTouchListener(edtBasketCount);
            KeyboardUtils.setQuantityInputType(edtBasketCount);

            // Added before any tab exists, so selecting the starting unit in the loop below goes
            // through selectUnitOfMeasure.
            tabLayout.addOnTabSelectedListener(tabSelectedListener);

            final String selectedItemId = getIntent().getStringExtra("selectedItemId");
            String unitOfMeasureCode = null;
            count = getIntent().getStringExtra("count");
            fromCamera = getIntent().getBooleanExtra("fromCamera", false);

            btnShowPriceGroupPrices.setVisibility(AppUtils.getAppSetting().itemPriceGroupSelectionEnabled ? View.VISIBLE : View.GONE);
            btnShowPriceGroupPrices.setOnClickListener(view -> {
                AppAnalyticsTracker.trackAction("btnShowPriceGroupPricesPressed", pageName);
                Intent intent = new Intent(ItemDetailsActivity.this, ItemPriceGroupPricesActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("ItemID", "" + selectedItemId);
                intent.putExtras(bundle);
                startActivity(intent);
                // All edit flags are cleared when the price group screen opens. When that screen
                // returns, checkChangingPrice arms only the selected-unit flag.
                isPercentageChanging = isBasePriceChanging = isSelectedUnitPriceChanging = isBasketCountChanging = false;
            });

            final View btnBack = this.findViewById(R.id.btnBack);
            if (btnBack != null) {
                btnBack.setOnClickListener(this::clickBack);
            }

            item = realm.where(Item.class).equalTo("id", selectedItemId).findFirst();

            // An unknown id closes the card before the receiver is registered, which is why
            // onDestroy guards the unregister call.
            if (item == null) {
                this.finish();
                return;
            }

            final RealmList<UnitOfMeasure> unitOfMeasures = item.itemUnitOfMeasures;
            final Boolean openItemDetailCardWithSalesUnitOfMeasure = AppUtils.getAppSetting().openItemDetailCardWithSalesUnitOfMeasure;

            // When the setting forces the sales unit, the "unitOfMeasureCode" extra is ignored. In
            // either case a missing code falls back to the sales unit's code.
            try {
                if (!openItemDetailCardWithSalesUnitOfMeasure) {
                    unitOfMeasureCode = getIntent().getStringExtra("unitOfMeasureCode");
                }
                if (unitOfMeasureCode == null) {
                    unitOfMeasureCode = item.objSalesunitOfMeasure.realmGet$code();
                }
            } catch (Exception ex) {
                this.finish();
            }

            prepareItemDetail(item);

            // One tab per unit. A non-base unit is labelled like "Box(12)" with its price on a
            // second line, and the base unit shows only its name and price. Only the tab whose
            // code equals unitOfMeasureCode is selected.
            for (UnitOfMeasure unitOfMeasure : unitOfMeasures) {
                TabLayout.Tab tab = tabLayout.newTab();

                if (!unitOfMeasure.realmGet$code().equals(item.objBaseUnitOfMeasure.realmGet$code())) {
                    tab.setText(unitOfMeasure.realmGet$name() + "(" + AppUtils.formatQuantity(unitOfMeasure.realmGet$quantityPer()) + ")\n" + AppUtils.formatPrice(unitOfMeasure.realmGet$price()));
                } else {
                    tab.setText(unitOfMeasure.realmGet$name() + "\n" + AppUtils.formatPrice(unitOfMeasure.realmGet$price()));
                }

                tab.setTag(unitOfMeasure);
                tabLayout.addTab(tab);

                if (unitOfMeasure.realmGet$code().equals(unitOfMeasureCode)) {
                    selectedUnitOfMeasure = unitOfMeasure;
                    tab.select();
                }
            }

            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);

            // These run after the tab loop because they read selectedUnitOfMeasure and the fields
            // it filled.
            arrangeForSalesperson();
            arrangeLastPrices();
            arrangeBuyMorePrices();

            edtBasketCount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    switch (actionId) {
                        // Done on the keyboard adds to the basket. Returning false lets the
                        // default editor action run too.
                        case EditorInfo.IME_ACTION_DONE:
                            clickChangBasketCount(v);
                            break;
                    }

                    return false;
                }
            });

            final IntentFilter filter = new IntentFilter();
            filter.addAction("ADD_TO_BASKET");
            filter.addAction("FINISH_ACTIVITY");
            filter.addAction("TAB");
            filter.addAction("ENTER");
            // The receiver is not exported, so only broadcasts limited to this package, as sent
            // from onBarcodeResult, reach it. onDestroy unregisters it.
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

            try {
                if (count != null) {
                    if (!count.equals("")) {
                        // For items whose quantity comes in kilograms from EAN-128, a count of
                        // four or more characters without a dot is divided by 1000. A count with a
                        // dot is parsed as it is, and any other count is copied unchanged.
                        if (count.length() >= 4 && item.qtyInKgFrom128Ean) {
                            if (!count.contains("."))
                                edtBasketCount.setText(AppUtils.formatQuantity(Integer.parseInt(count) / 1000.0));
                            else
                                edtBasketCount.setText(AppUtils.formatQuantity(Double.parseDouble(count)));
                        } else
                            edtBasketCount.setText(count);
                    }
                }
            } catch (Exception ignored) {
            }

            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Asks for the soft keyboard on the quantity field straight away.
            imm.showSoftInput(edtBasketCount, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            e.printStackTrace();
            this.finish();
        }

        // Registered last, so the quantity text written during setup does not trigger
        // basketCountChanged. arrangeForSalesperson calls it explicitly once instead.
        edtBasketCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                basketCountChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The flag is updated first, so it reads false during teardown unless another card is open.
        openInstanceCount--;
        isActivityStateOpen = openInstanceCount > 0;
        super.onDestroy();

        if (dialogManager != null) {
            dialogManager.dismissDialog();
        }

        count = null;
        selectedUnitOfMeasure = null;
        item = null;

        try {
            // Guarded because the receiver is never registered when onCreate returned early.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    protected void onResume() {
        // checkChangingPrice runs on every resume, so a price chosen on the price group screen is
        // applied when the user comes back.
        isActivityStateOpen = true;
        checkChangingPrice();
        super.onResume();
    }

    // A non-empty "responseBody" array is written into LastPrice inside a transaction. The rows
    // are then rendered from local data by the same item and customer query as for type 1. A
    // failure hides the panel and shows the default error.
    Response.Listener<JSONObject> lastPriceResponseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                if (checkResponse(response)) {
                    final JSONArray salesPrices = response.getJSONArray("responseBody");

                    if (salesPrices.length() > 0) {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.createOrUpdateAllFromJson(LastPrice.class, salesPrices);
                            }
                        });

                        setLastPricesToView();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                panelItemLastPrice.setVisibility(View.GONE);
                dialogManager.showError(AppUtils.defaultErrorMessage);
            }
        }
    };

    // Sets the quantity and resets all price fields for the newly selected unit. If the item is
    // already in the basket and lines are not split, the field shows the basket quantity and the
    // delete button appears. With split lines, or when nothing is in the basket, it shows 1, or
    // the incoming count when the item is not yet there.
    public void selectUnitOfMeasure() {
        double quantityInBasket = BasketManager.getBasketQuantityOfItem(item, selectedUnitOfMeasure, "", 0, -1);
        if (quantityInBasket != 0) {
            if (!AppUtils.getAppSetting().splitSalesLinesEnabled) {
                btnDeleteFromBasket.setVisibility(View.VISIBLE);
                edtBasketCount.setText(AppUtils.formatQuantity(quantityInBasket));
            } else {
                btnDeleteFromBasket.setVisibility(View.GONE);
                edtBasketCount.setText("1");
            }
        } else {
            btnDeleteFromBasket.setVisibility(View.GONE);
            edtBasketCount.setText("1");
            if (count != null) {
                if (!count.equals("")) {
                    try {
                        if (count.length() >= 4 && item.qtyInKgFrom128Ean && !count.contains("."))
                            edtBasketCount.setText(AppUtils.formatQuantity(Integer.parseInt(count) / 1000.0));
                        else
                            edtBasketCount.setText(AppUtils.formatQuantity(Double.parseDouble(count.replace(",", "."))));
                    } catch (NumberFormatException e) {
                        edtBasketCount.setText(count);
                    }
                }
            }
        }

        txtSelectedUnitCustomPrice.setText(selectedUnitOfMeasure.realmGet$name());

        // The custom price is reset to this unit's list price, so any adjustment made for the
        // previous unit is dropped.
        customPriceForSelectedUnit = selectedUnitOfMeasure.realmGet$price();

        // The per-base-unit price is the unit price divided by quantityPer; for example, 12.00 for
        // a unit of 6 gives 2.00.
        double customPriceForBase = customPriceForSelectedUnit / selectedUnitOfMeasure.realmGet$quantityPer();

        edtCustomPriceBase.setText(AppUtils.formatPriceValue(customPriceForBase));
        edtSelectedUnitCustomPrice.setText(AppUtils.formatPriceValue(customPriceForSelectedUnit));
        edtBasketCount.selectAll();

        // The percentage starts at 0 for the fresh list price. After that, deposit rows are
        // rebuilt for the new unit.
        edtPercentage.setText("0");

        checkForDeposit();
    }

    // Recomputes the two price fields the user is not editing, and customPriceForSelectedUnit,
    // from the one being edited. The flags together with the matching field id pick at most one
    // branch; every other combination, including the updates these setText calls cause, does
    // nothing. Text that neither parser accepts counts as 0.
    void setCustomPriceForUnits(CharSequence s, int editTextId) {
        String stringValue = String.valueOf(s).trim();
        if (stringValue == "") {
            stringValue = "0";
        }

        // Fall back to the locale's number format, e.g. for a decimal comma
        double numericValue;
        try {
            numericValue = Double.parseDouble(stringValue);
        } catch (Exception ex) {
            try {
                numericValue = Double.parseDouble(numberFormat.parse(stringValue).toString());
            } catch (ParseException e) {
                numericValue = 0;
            }
        }

        // Base price edited: the unit price is the base price times quantityPer, for example 1.80
        // × 6 = 10.80. The percentage is 100 × WHFormatter.diff(list price, new unit price) / list
        // price.
        if (isBasePriceChanging && !isSelectedUnitPriceChanging && !isPercentageChanging && editTextId == R.id.edtCustomPriceBase) {
            customPriceForSelectedUnit = numericValue * selectedUnitOfMeasure.realmGet$quantityPer();
            double percentage = ((100 * WHFormatter.diff(selectedUnitOfMeasure.realmGet$price(), customPriceForSelectedUnit)) / selectedUnitOfMeasure.realmGet$price());
            edtSelectedUnitCustomPrice.setText(AppUtils.formatPriceValue(customPriceForSelectedUnit));
            edtPercentage.setText(AppUtils.formatPriceValue(percentage));

        } else if (isSelectedUnitPriceChanging && !isBasePriceChanging && !isPercentageChanging && editTextId == R.id.edtSelectedUnitCustomPrice) {
            customPriceForSelectedUnit = numericValue;
            double a = numericValue / selectedUnitOfMeasure.realmGet$quantityPer();
            edtCustomPriceBase.setText(AppUtils.formatPriceValue(a));

            double percentage = ((100 * WHFormatter.diff(selectedUnitOfMeasure.realmGet$price(), customPriceForSelectedUnit)) / selectedUnitOfMeasure.realmGet$price());

            edtPercentage.setText(AppUtils.formatPriceValue(percentage));
        } else if (!isSelectedUnitPriceChanging && !isBasePriceChanging && isPercentageChanging && editTextId == R.id.edtPercentage) {
            double basePrice = selectedUnitOfMeasure.realmGet$price();

            double priceChange = basePrice * numericValue / 100;
            double newValueSelectedUnit = WHFormatter.diff(basePrice, priceChange);
            double newValueBasePrice = newValueSelectedUnit / selectedUnitOfMeasure.realmGet$quantityPer();
            customPriceForSelectedUnit = newValueSelectedUnit;
            edtSelectedUnitCustomPrice.setText(AppUtils.formatPriceValue(newValueSelectedUnit));
            edtCustomPriceBase.setText(AppUtils.formatPriceValue(newValueBasePrice));
        }
    }

    // A touch shows the soft keyboard after a delay and then returns false, so normal touch
    // handling continues. Select-all on focus makes typed input replace the old value.
    void setOnTouchListener(final EditText editText) {
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                KeyboardUtils.showSoftInputDelayed(view.getContext(), editText);
                return false;
            }
        });

        editText.setSelectAllOnFocus(true);
    }

    // A broadcast without an action is treated as "FINISH_ACTIVITY".
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) action = "FINISH_ACTIVITY";

            if (action.equals("FINISH_ACTIVITY")) {
                finish();
            }

            // Only for EAN-128 kilogram items is the broadcast count copied into the quantity
            // field. Otherwise the add uses whatever the field already holds. If anything throws,
            // the add is still attempted.
            if (action.equals("ADD_TO_BASKET")) {
                String cnt = intent.getStringExtra("count");
                try {
                    if (item.qtyInKgFrom128Ean) {
                        edtBasketCount.setText(cnt);
                    }

                    clickChangBasketCount(new View(ItemDetailsActivity.this));
                } catch (Exception ignored) {
                    clickChangBasketCount(new View(ItemDetailsActivity.this));
                }
            }

            // Moves to the previous tab and wraps around, so position 0 of three tabs goes to 2.
            // Focus then returns to the quantity field with its text selected.
            if (action.equals("TAB")) {
                // Step to the previous unit tab, wrapping around to the last one
                int q = tabLayout.getSelectedTabPosition() - 1;
                if (q < 0) q = tabLayout.getTabCount() - 1;
                Objects.requireNonNull(tabLayout.getTabAt(q)).select();
                edtBasketCount.requestFocus();
                tabLayout.clearFocus();
                edtBasketCount.selectAll();
            }
        }
    };
}
