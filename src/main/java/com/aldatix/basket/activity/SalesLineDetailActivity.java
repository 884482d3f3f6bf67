/*
 * Edits one basket sales line: its quantity and, when price adjustment is allowed, a custom price
 * shown three ways (per base unit, per selected unit, and percent below list price). onCreate
 * loads the Item and SalesLine from realm using the ids that launch passes, and bindSalesLine
 * fills the views. onResume binds again, then applies any pending price stored in LibraryGlobals.
 * An edit in any of the three price fields recomputes the other two and actualUnitPrice,
 * and committing the quantity sends quantity, selectedUnit and actualUnitPrice to
 * BasketManager.setLine.
 */
package com.aldatix.basket.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.baktat.blgstuttgart.R;
import com.aldatix.EdafApplication;
import com.aldatix.base.BarcodeActivity;
import com.aldatix.globals.LibraryGlobals;
import com.aldatix.item.activity.ItemPriceGroupPricesActivity;
import com.aldatix.main.utils.AppAnalyticsTracker;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.BasketManagerCallback;
import com.aldatix.managers.DialogManager;
import com.aldatix.managers.ImageManager;
import com.aldatix.models.Item;
import com.aldatix.models.SalesLine;
import com.aldatix.models.UnitOfMeasure;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.utils.BarcodeHandler;
import com.aldatix.shared.utils.KeyboardUtils;
import com.aldatix.shared.utils.MultiTextWatcher;
import com.aldatix.shared.utils.WHFormatter;
import com.aldatix.shared.views.EdafEditText;
import com.aldatix.shared.views.TextEntryView;
import com.aldatix.shared.views.TranslatableTextView;
import com.google.android.material.button.MaterialButton;

import java.text.NumberFormat;
import java.text.ParseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SalesLineDetailActivity extends BarcodeActivity {
    private Item item;
    private SalesLine salesLine;
    private EdafEditText countEdit;
    private EditText customBasePriceEdit;
    private EditText selectedUnitPriceEdit;
    private EditText percentageEdit;
    private TextView baseUnitLabel;
    private TextView selectedUnitLabel;

    private TranslatableTextView noteTextView;

    private NumberFormat numberFormat;

    /**
     * Shows the custom price panel only for app type one with price adjustment allowed, and only
     * then attaches the watcher. Otherwise the panel is hidden and onCustomPriceChanged never
     * runs. The list prices set here are overwritten right after by bindSalesLine with the line's
     * actual price.
     */
    private void arrangeForSalesperson() {
        View customPriceLayout = findViewById(R.id.panelCustomPricePanel);

        if(AppUtils.isAppTypeOne() && AppUtils.getAppSetting().getAllowPriceAdjustment()){
            baseUnitLabel.setText(item.objBaseUnitOfMeasure.realmGet$name());
            selectedUnitLabel.setText(selectedUnit.realmGet$name());
            priceWatcher.setCallback((editText, text) -> onCustomPriceChanged(text, editText));
            priceWatcher.registerEditText(customBasePriceEdit);
            priceWatcher.registerEditText(selectedUnitPriceEdit);
            priceWatcher.registerEditText(percentageEdit);

            customBasePriceEdit.setText(String.valueOf(item.objBaseUnitOfMeasure.realmGet$price()));
            selectedUnitPriceEdit.setText(String.valueOf(selectedUnit.realmGet$price()));

        } else {
            customPriceLayout.setVisibility(View.GONE);
        }

    }

    /**
     * The sales line's unit, fixed in onCreate; every conversion between base and unit prices uses
     * its quantityPer.
     */
    private UnitOfMeasure selectedUnit;
    /**
     * Price per selected unit that setLine will store; it starts as the line's unitPrice and
     * changes when onCustomPriceChanged handles a focused price field.
     */
    private double actualUnitPrice;
    /** True while this screen writes the count itself, so that write does not reprice the line. */
    private boolean bindingLine;

    /** Fills the quantity, price and percentage views from the given sales line;
     * called on create and on resume. */
    protected void bindSalesLine(SalesLine salesLine) {
        // A realm object deleted elsewhere becomes invalid, so binding stops before reading it.
        if(!salesLine.isValid()) return;

        KeyboardUtils.setQuantityInputType(countEdit);
        bindingLine = true;
        countEdit.setText(AppUtils.formatQuantity(salesLine.realmGet$quantity()));
        bindingLine = false;

        arrangeForSalesperson();

        actualUnitPrice = salesLine.realmGet$unitPrice();
        // Base price = unit price / quantityPer; for example, a 24-piece unit at 12.00 shows 0.50
        // per base unit.
        customBasePriceEdit.setText(AppUtils.formatPriceValue(salesLine.getActualPrice() / salesLine.realmGet$unitOfMeasure().realmGet$quantityPer()));
        selectedUnitPriceEdit.setText(AppUtils.formatPriceValue(salesLine.getActualPrice()));

        if(!AppUtils.getAppSetting().salesLineCommentEnabled)
            noteTextView.setVisibility(View.GONE);
        // Percent below list price: list 10.00 and actual 8.50 give (10 - 8.5) * 100 / 10 = 15; a
        // price above list gives a negative value. A list price of 0 makes the double division
        // yield infinity or NaN.
        double diff =  (selectedUnit.realmGet$price() - salesLine.getActualPrice())*100 / selectedUnit.realmGet$price();
        percentageEdit.setText(AppUtils.formatQuantity(diff));

    }

    /**
     * Passes only the ids; the new screen queries realm again in onCreate. Does nothing if the
     * line's item is no longer valid.
     */
    public static void launch(Context context, SalesLine salesLine) {
        if(!salesLine.realmGet$item().isValid()) return;
        Intent intent = new Intent(context, SalesLineDetailActivity.class);
        intent.putExtra("selectedItemId", salesLine.realmGet$item().id);
        intent.putExtra("salesLineId", salesLine.realmGet$id());
        context.startActivity(intent);
    }

    @Override
    public void clickBack(View v) {
        countEdit.clearFocus();
        super.onBackPressed();
    }

    /**
     * Accepts a comma or dot as the decimal mark ("2,5" becomes 2.5), and blank or unparsable text
     * is ignored. On success the screen closes. An under-cost rejection opens the reason dialog
     * with the same values instead of showing a toast.
     */
    public void clickChangBasketCount(View view) {
        String s = String.valueOf(countEdit.getText()).trim();
        if(s.equals("")) return;
        final double d;
        try {
            d = Double.parseDouble(s.replace(",", "."));
        } catch (Exception ex) {
            return;
        }
        BasketManagerCallback SetCount = new BasketManagerCallback() {
            @Override
            public void onSuccess(@Nullable String details) {
                finish();
            }

            @Override
            public void onError(@NotNull BasketManager.Error error) {
                if(error.getCode() != BasketManager.Error.ErrorCode.UNDERCOSTREASONREQUIRED) {
                    DialogManager.showToast(error.getMessage());
                } else {
                    showUnderCostReasonDialog(salesLine, item, selectedUnit, d, actualUnitPrice, false, null);
                }
            }

        };
        // The line's existing underCostReason is passed along, so a reason given earlier is sent
        // again.
        BasketManager.setLine(salesLine, d, selectedUnit, actualUnitPrice, salesLine.realmGet$underCostReason(), SetCount);
    }

    /**
     * Reprices the selected unit for the typed quantity and the customer's price group. Focus
     * moves to selectedUnitPriceEdit before setText, so onCustomPriceChanged treats the change as
     * a unit-price edit and updates the base price, the percentage and actualUnitPrice. Focus then
     * returns to the count field.
     */
    private void basketCountChanged() {
        String s = countEdit.getText().toString();
        if(s.equals("") || bindingLine) return;
        selectedUnitPriceEdit.requestFocus();
        try {
            double enteredValue = Double.parseDouble(s.replace(",", "."));
            double unitPrice = item.getActualPrice(selectedUnit, enteredValue, AppUtils.getSelectedCustomer().priceGroup);
            selectedUnitPriceEdit.setText(AppUtils.formatPriceValue(unitPrice));
        } catch(NumberFormatException ex) {

        }
        countEdit.requestFocus();
    }

    // Applies a pending price stored in the globals for the selected unit, then clears it.
    private void checkChangingPrice(){
        String unitCode =   LibraryGlobals.findInstance().getString("PRICE_GROUP_CODE","");
        double basePrice =  LibraryGlobals.findInstance().getDouble("BASE_UNIT_OF_MEASURE_PRICE");
        double actualPrice =    LibraryGlobals.findInstance().getDouble("SELECTED_UNIT_OF_MEASURE_PRICE");
        int minimumQuantity = LibraryGlobals.findInstance().getInt("MINIMUM_QUANTITY",0);
        // Zero prices or an empty code mean nothing is pending; in that case the keys are left as
        // they are.
        if( (basePrice == 0.0) || (actualPrice == 0.0) || unitCode.equals(""))
            return;
        // The pending price applies only when its code equals the selected unit's code; a
        // mismatched one is still discarded by the resets below.
        if(unitCode.equals(selectedUnit.realmGet$code()))
            applyChangedPrice(actualPrice,basePrice,minimumQuantity);
        // Clearing all four keys keeps a later resume from applying the same price again.
        LibraryGlobals.findInstance().putString("PRICE_GROUP_CODE","");
        LibraryGlobals.findInstance().putDouble("BASE_UNIT_OF_MEASURE_PRICE",0.0);
        LibraryGlobals.findInstance().putDouble("SELECTED_UNIT_OF_MEASURE_PRICE",0.0);
        LibraryGlobals.findInstance().putInt("MINIMUM_QUANTITY",0);

    }
    /**
     * Setting selectedUnitPriceEdit while it holds focus makes onCustomPriceChanged derive the
     * base price, the percentage and actualUnitPrice. A quantity at or below minimumQuantity is
     * raised to it, so count 2 with minimum 5 becomes 5; a minimum of 0 means there is no floor.
     */
    private void applyChangedPrice(double price,double basePrice,int minimumQuantity){
        selectedUnitPriceEdit.requestFocus();
        baseUnitLabel.setText(item.objBaseUnitOfMeasure.realmGet$name());
        selectedUnitLabel.setText(selectedUnit.realmGet$name());
        // Accepts a comma or dot as the decimal mark; unparsable or empty text counts as 0.
        double quantity;
        try {
            quantity = Double.parseDouble(countEdit.getText().toString().trim().replace(",", "."));
        } catch (NumberFormatException ex) {
            quantity = 0;
        }
        priceWatcher.setCallback((editText, text) -> onCustomPriceChanged(text, editText));
        priceWatcher.registerEditText(customBasePriceEdit);
        priceWatcher.registerEditText(selectedUnitPriceEdit);
        priceWatcher.registerEditText(percentageEdit);
        selectedUnitPriceEdit.setText(AppUtils.formatPriceValue(price));
        if( minimumQuantity != 0 && quantity <= minimumQuantity) {
            bindingLine = true;
            countEdit.setText(""+minimumQuantity);
            bindingLine = false;
        }

    }

    /**
     * Only the focused field drives a recalculation. The setText calls it makes on the other two
     * fields fire the watcher again but match no branch, which keeps the fields from updating each
     * other in a loop.
     */
    void onCustomPriceChanged(CharSequence s, EditText view) {
        String inputString =  String.valueOf(s).trim();
        if(inputString == "") inputString = "0";

        double inputDoubleValue;
        try {
            // Tries a plain parse first. On failure, the locale NumberFormat handles forms with
            // grouping or a comma decimal mark, and text that still cannot be parsed counts as 0.
            inputDoubleValue = Double.parseDouble(inputString);
        } catch (Exception ex) {
            try {
                inputDoubleValue = Double.parseDouble(numberFormat.parse(inputString).toString());
            } catch (ParseException e) {
                inputDoubleValue = 0;
            }
        }

        if(view.getId() == R.id.edtCustomPriceBase && view.isFocused()) {
            // Base-price edit: 0.50 with quantityPer 24 gives actualUnitPrice 12.00.
            actualUnitPrice = inputDoubleValue * selectedUnit.realmGet$quantityPer();
            selectedUnitPriceEdit.setText(AppUtils.formatPriceValue(actualUnitPrice));
            double diff =  WHFormatter.diff(selectedUnit.realmGet$price(),actualUnitPrice) * 100 /selectedUnit.realmGet$price();
            percentageEdit.setText(AppUtils.formatQuantity(diff));
        } else if(view.getId() == R.id.edtSelectedUnitCustomPrice && view.isFocused()) {
            actualUnitPrice = inputDoubleValue;
            customBasePriceEdit.setText(AppUtils.formatPriceValue(inputDoubleValue / selectedUnit.realmGet$quantityPer()));
            double diff =  WHFormatter.diff(selectedUnit.realmGet$price(),actualUnitPrice) * 100 /selectedUnit.realmGet$price();

            percentageEdit.setText(AppUtils.formatQuantity(diff));
        } else if(view.getId() == R.id.edtPercentage && view.isFocused()) {
            // Computes selectedUnit's list price * WHFormatter.diff(100, percent) / 100, measuring
            // the percentage against the same price as the other branches.
            actualUnitPrice = selectedUnit.realmGet$price() * WHFormatter.diff(100,inputDoubleValue)/100;
            customBasePriceEdit.setText(AppUtils.formatPriceValue(actualUnitPrice / selectedUnit.realmGet$quantityPer()));
            selectedUnitPriceEdit.setText(AppUtils.formatPriceValue(actualUnitPrice));
        }
    }

    /**
     * One watcher serves all three price fields; its callback receives the edited field so
     * onCustomPriceChanged can tell them apart.
     */
    private MultiTextWatcher priceWatcher = new MultiTextWatcher();

    @Override
    protected void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salesline_details);

        String itemId = getIntent().getStringExtra("selectedItemId");
        String salesLineId = getIntent().getStringExtra("salesLineId");
        // Used by onCustomPriceChanged to parse numbers written in the app locale.
        numberFormat = NumberFormat.getInstance(EdafApplication.getLocale());

        // A missing item or line, such as one deleted since launch, closes the screen before any
        // view is touched.
        item = realm.where(Item.class).equalTo("id", itemId).findFirst();
        salesLine = realm.where(SalesLine.class).equalTo("id", salesLineId).findFirst();
        if(item == null) {
            finish();
            return;
        } else if (salesLine == null) {
            finish();
            return;
        }
        // These must be set before bindSalesLine, which reads selectedUnit.
        selectedUnit = salesLine.realmGet$unitOfMeasure();
        actualUnitPrice = salesLine.realmGet$unitPrice();
        AppCompatImageView image = findViewById(R.id.imgVisual);

        TextView txtMainTitle = findViewById(R.id.txtMainTitle);
        TextView tvItemId = findViewById(R.id.tvItemId);

        ImageView btnShowDetail = findViewById(R.id.btnShowItemDetail);
        btnShowDetail.setTag(item.id);
        TextView txtMeasurementDescription = findViewById(R.id.txtMeasurementDescription);
        TextView vatAmountView = findViewById(R.id.vatAmountView);
        TextView vatPercentageView = findViewById(R.id.vatPercentageView);
        TextView quantityAndPriceView = findViewById(R.id.quantityAndPriceView);
        TextView priceResultView = findViewById(R.id.txtPriceResult);
        vatAmountView.setText(salesLine.getVatAmountText());
        vatPercentageView.setText(salesLine.getTaxStr());
        quantityAndPriceView.setText(salesLine.getCalcutationStr());
        priceResultView.setText(salesLine.getGrossAmountText());
        baseUnitLabel = findViewById(R.id.txtCustomPriceBase);
        selectedUnitLabel = findViewById(R.id.txtSelectedUnitCustomPrice);
        customBasePriceEdit = findViewById(R.id.edtCustomPriceBase);
        selectedUnitPriceEdit = findViewById(R.id.edtSelectedUnitCustomPrice);
        percentageEdit = findViewById(R.id.edtPercentage);
        noteTextView = findViewById(R.id.salesLineNoteTextView);
        ImageView btnDelete = findViewById(R.id.btnDeleteFromBasket);
        btnDelete.setOnClickListener(v -> { BasketManager.deleteLine(salesLine, null); finish(); });
        countEdit = findViewById(R.id.edtCount);

        txtMainTitle.setText(item.name);
        tvItemId.setText(item.id);
        txtMeasurementDescription.setText(selectedUnit.realmGet$name());
        ImageManager.loadImage(image, item.getVisual());

        bindSalesLine(salesLine);

        // Saves the dialog text through BasketManager.setNote, then restyles the view: a real note
        // in black normal type, an empty one in dark italics through translate().
        noteTextView.setOnClickListener(v -> dialogManager.showConfirmDialog(salesLine.realmGet$note(), null, null, new TextEntryView.PositiveButtonClickListener() {
            @Override
            public void onClickPositiveButton(@NotNull MaterialButton button, @NotNull String inputText) {
                BasketManager.setNote(inputText, salesLine);
                if(salesLine.realmGet$note() != null && !salesLine.realmGet$note().isEmpty()) {
                    noteTextView.setText(salesLine.realmGet$note());
                    noteTextView.setTextColor(Color.BLACK);
                    noteTextView.setTypeface(Typeface.DEFAULT);
                } else {
                    noteTextView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                    noteTextView.setTextColor(getResources().getColor(R.color.colorDark));
                    noteTextView.translate();
                }
            }
        }));

        if(noteTextView != null){
            if(salesLine.realmGet$note() != null && !salesLine.realmGet$note().isEmpty()) {
                noteTextView.setText(salesLine.realmGet$note());
                noteTextView.setTextColor(Color.BLACK);
                noteTextView.setTypeface(Typeface.DEFAULT);
            } else {
                noteTextView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                noteTextView.setTextColor(getResources().getColor(R.color.colorDark));
                noteTextView.translate();
            }
        }
        countEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 6 is IME_ACTION_DONE; returning false keeps the keyboard's default handling as
                // well.
                if(actionId == 6 /* EditorInfo.IME_ACTION_DONE */) {
                    clickChangBasketCount(v);
                }
                return false;
            }
        });

        View btnBack = findViewById(R.id.btnBack);
        if(btnBack != null)
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickBack(v);
                }
        });

        View imgShowPriceGroupPricesPrice = findViewById(R.id.img_show_price_group_prices);
        imgShowPriceGroupPricesPrice.setVisibility(AppUtils.getAppSetting().itemPriceGroupSelectionEnabled ? View.VISIBLE : View.GONE);
        imgShowPriceGroupPricesPrice.setOnClickListener(view -> {
            AppAnalyticsTracker.trackEvent("btnShowPriceGroupPricesPressed", pageName);
            Intent intent = new Intent(this, ItemPriceGroupPricesActivity.class);
            Bundle extras = new Bundle();
            // The concatenation turns a null itemId into the text "null" rather than a null extra.
            extras.putString("ItemID", ""+itemId);
            intent.putExtras(extras);
            startActivity(intent);
        });

        // Every change in the count field reprices the line; basketCountChanged skips the counts
        // that bindSalesLine and applyChangedPrice write.
        countEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                basketCountChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any open note dialog so it does not outlive the activity.
        if(dialogManager != null){
            dialogManager.dismissDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Closes the screen when the line was deleted while another screen was on top.
        if(salesLine == null || !salesLine.isValid()) {
            finish();
            return;
        }
        bindSalesLine(salesLine);
        checkChangingPrice();

        if(noteTextView != null){
            if(salesLine != null && salesLine.isManaged() && salesLine.isValid()
                    && salesLine.realmGet$note() != null && !salesLine.realmGet$note().isEmpty()) {
                noteTextView.setText(salesLine.realmGet$note());
                noteTextView.setTextColor(Color.BLACK);
                noteTextView.setTypeface(Typeface.DEFAULT);
            } else {
                noteTextView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                noteTextView.setTextColor(getResources().getColor(R.color.colorDark));
                noteTextView.translate();
            }
        }
    }

    @Override
    protected void onBarcodeResult(String barcodeResultText, boolean forcePendingSearch) {
        // Scans here do not alter the line; they go to the shared barcode handler.
        BarcodeHandler.handleBarcode(this, barcodeResultText);
    }
}
