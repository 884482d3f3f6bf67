/*
 * Binds a flat list of entries to three row layouts: category headers that can expand
 * subcategories, sellable items with basket controls, and search group titles. On item rows, the
 * plus and remove buttons go to the increase and decrease click listeners, and the add button
 * opens a change-count dialog confirmed through ConfirmCountClickListener. Those listeners'
 * callbacks come back into updateBasketControls and showUndercostReasonDialog. Every row-level
 * basket write uses the adapter's documentReference and documentIndex. IncreaseCallback reads and
 * writes the shared addedOnce flag.
 */
package com.aldatix.item.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.baktat.blgstuttgart.R;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.BasketManagerCallback;
import com.aldatix.managers.DialogManager;
import com.aldatix.managers.ImageManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.Category;
import com.aldatix.models.Item;
import com.aldatix.models.ListItem;
import com.aldatix.models.UnitOfMeasure;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.utils.KeyboardUtils;

import io.realm.Realm;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fields are package-private where the listener and callback classes in this package read or write
 * them directly.
 */
public class ItemAdapter extends BaseAdapter {
    /**
     * When true, item rows hide every price, basket and status control and keep only name, id,
     * measurement and image; only the second constructor sets it.
     */
    private boolean readOnly = false;
    /**
     * Together with documentIndex, this is passed to the basket calls made by the row listeners,
     * their callbacks and the reason dialog.
     */
    String documentReference = "";
    int documentIndex = 0;

    /**
     * Ids of expanded categories, read only when building a header's subtitle; the first
     * constructor assigns the caller's list, so both hold the same object.
     */
    private ArrayList<String> expandedCategoryIds = new ArrayList<>();
    /**
     * Optional receiver for subcategory button taps; while null, those taps do nothing.
     */
    @Nullable
    private CategoryClickListener categoryClickListener = null;

    /**
     * Constructor for a list that tracks category expansion; readOnly stays false here. addedOnce
     * must not be null, because it is unboxed into the boolean field. The split-sales-lines
     * setting is read once, so a later settings change needs a new adapter.
     */
    public ItemAdapter(Context ctx, Realm realm, DialogManager dialog, ArrayList<ListItem> listItems, Boolean addedOnce, ArrayList<String> ExpandedCategoryIds) {
        this.realm = realm;
        this.context = ctx;
        this.inflater = LayoutInflater.from(ctx);
        this.listItems = listItems;
        this.addedOnce = addedOnce;

        splitSalesLines = AppUtils.getAppSetting().splitSalesLinesEnabled;
        this.dialog = dialog;
        this.expandedCategoryIds = ExpandedCategoryIds;
    }

    /**
     * Asks why the item is sold under cost, then writes the line again with the reason attached.
     * Reasons come from translation keys, and each non-blank one becomes a tappable row. OK needs
     * a non-blank reason and then sets the line to quantity at price.
     */
    final void showUndercostReasonDialog(Item item, UnitOfMeasure salesUnitOfMeasure, double quantity, double price, boolean strictControl) {
        LinearLayout container;
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialogbox_undercost_reason, null);
        EditText edtUndercostReason = dialogView.findViewById(R.id.edtUndercostReason);
        Button btnOk = dialogView.findViewById(R.id.btnOk);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        TranslationManager.applyTranslation(btnOk);
        TranslationManager.applyTranslation(btnCancel);
        container = dialogView.findViewById(R.id.panelUnderCostReasons);
        // Cleared so only the translated reasons built below appear in the panel.
        container.removeAllViews();
        // Every checkbox is collected, including those of blank reasons that are never shown, so a
        // tap can uncheck all of them.
        ArrayList<CheckBox> checkBoxes = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            inflater = LayoutInflater.from(context);
            View listItem = inflater.inflate(R.layout.listitem_undercost_reason, null);
            TextView txt = listItem.findViewById(R.id.txt);
            CheckBox chk = listItem.findViewById(R.id.chk);
            checkBoxes.add(chk);
            int j = i + 1;
            // Keys run from UnderCostReason1 to UnderCostReason10; for example, i = 0 gives j = 1
            // and the key UnderCostReason1.
            String reason = TranslationManager.translate("UnderCostReason" + j).trim();
            // A blank translation drops that reason, so fewer than ten rows may appear.
            if (!reason.equals("")) {
                txt.setText(reason);
                container.addView(listItem);
                txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a reason works like a radio choice: only its own box ends up
                        // checked, and its text fills the free-text field, which can still be
                        // edited.
                        for (CheckBox cb : checkBoxes)
                            cb.setChecked(false);
                        chk.setChecked(true);
                        edtUndercostReason.setText(reason);
                        // Puts the cursor after the copied text so further typing appends to it.
                        edtUndercostReason.setSelection(edtUndercostReason.getText().length());
                    }
                });
            }
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismissDialog();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strUndercostReason = String.valueOf(edtUndercostReason.getText()).trim();
                // An empty reason marks the field and keeps the dialog open without calling the
                // basket.
                if (strUndercostReason.equals("")) {
                    edtUndercostReason.setError("*");
                    return;
                }
                // Sets the line to the requested total with the given price and reason. Both
                // outcomes close the shared dialog, and an error also shows a toast.
                BasketManager.setItem(item, quantity, salesUnitOfMeasure, price, strUndercostReason, null, documentReference, documentIndex, false, false, new BasketManagerCallback() {
                    @Override
                    public void onSuccess(@Nullable String cartId) {
                        dialog.dismissDialog();
                    }

                    @Override
                    public void onError(@NotNull BasketManager.Error error) {
                        dialog.dismissDialog();
                        DialogManager.showToast(error.getMessage());
                    }
                });
            }
        });

        // Shown through the adapter's shared DialogManager, which the cancel button, the OK path
        // and both basket outcomes dismiss.
        dialog.showView(dialogView);
    }

    /**
     * Package-private so IncreaseCallback can pass it to the fly-to-basket animation; it also
     * inflates both dialogs.
     */
    Context context;

    /**
     * Sets a row's count text and remove button from the basket quantity of the item's sales unit.
     * With the new design the lookup passes the unit price, otherwise -1.
     */
    final void updateBasketControls(Button removeItemButton, TextView txtItemsCountInBasket, Item item) {
        double count;
        if (AppUtils.getAppSetting().newDesignEnabled) {
            count = BasketManager.getBasketQuantityOfItem(item, item.objSalesunitOfMeasure, documentReference, documentIndex, item.objSalesunitOfMeasure.realmGet$price());
        } else {
            count = BasketManager.getBasketQuantityOfItem(item, item.objSalesunitOfMeasure, documentReference, documentIndex, -1);
        }
        // The remove button hides only when negative quantities are not allowed and either nothing
        // is in the basket or split lines are on. For example, a count of 0 with negatives allowed
        // keeps it visible.
        if ((count == 0 || splitSalesLines) && (!AppUtils.getAppSetting().getNegativeQuantitiesAllowed())) {
            removeItemButton.setVisibility(View.INVISIBLE);
        } else {
            removeItemButton.setVisibility(View.VISIBLE);
        }

        // With split sales lines the row always shows 0 instead of the basket total.
        if (!splitSalesLines) {
            txtItemsCountInBasket.setText(AppUtils.formatQuantity(count));
        } else {
            txtItemsCountInBasket.setText("0");
        }
    }

    /**
     * Opens a dialog for typing a new total for the item. It has its own DialogManager, separate
     * from the adapter's shared one, so an under-cost refusal can close it and open the reason
     * dialog.
     */
    public void showChangeCountDialog(Item item) {
        final DialogManager changeItemCountInCartDialog = new DialogManager(context);
        double count;
        count = BasketManager.getBasketQuantityOfItem(item, item.objSalesunitOfMeasure, "", 0, -1);
        View dialogView = LayoutInflater.from(this.context).inflate(R.layout.dialogbox_change_item_basket_count, null);
        final EditText edtCount = dialogView.findViewById(R.id.edtCount);
        changeItemCountInCartDialog.showDialogWithKeyboard(dialogView);
        edtCount.selectAll();
        edtCount.requestFocus();
        final Button confirmButton = dialogView.findViewById(R.id.btnChangeDone);
        final Button cancelButton = dialogView.findViewById(R.id.btnChangeCancel);
        TranslationManager.applyTranslation(confirmButton);
        TranslationManager.applyTranslation(cancelButton);
        KeyboardUtils.showSoftInput(this.context, edtCount);
        KeyboardUtils.setQuantityInputType(edtCount);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeItemCountInCartDialog.dismissDialog();
            }
        });
        // A zero quantity prefills 1, so confirming without typing puts a single unit in the
        // basket.
        if (count != 0) {
            edtCount.setText(AppUtils.formatQuantity(count));
        } else {
            edtCount.setText("1");
        }
        edtCount.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done key confirms the same way as the button; returning false
                // still lets the editor's default handling run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirmButton.performClick();
                }
                return false;
            }
        });
        // Confirming parses the field and sets the line to that total; this dialog is passed along
        // so the callback can close it.
        confirmButton.setOnClickListener(new ConfirmCountClickListener(this, edtCount, item, changeItemCountInCartDialog));
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every value from getItemViewType to lie from 0 to 2, matching the
        // three layouts built in getView.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Taken straight from the entry, so every ListItem.type must be 0, 1 or 2.
        return listItems.get(position).type;
    }

    // View types: 0 = category title, 1 = item, 2 = search group title
    @Override
    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        int type = getItemViewType(position);
        // ListView recycles a view only into a row of the same type, so a reused tag's holder
        // already has the fields this type needs.
        if (convertView == null) {
            holder = new ItemViewHolder();
            switch (type) {
                case 0: {
                    convertView = inflater.inflate(R.layout.listitem_items_group_title, null, false);
                    holder.parentNameText = convertView.findViewById(R.id.txtFirstParentName);
                    holder.showSubCategoriesButton = convertView.findViewById(R.id.btnShowSubCategories);
                    holder.categoryBackground = convertView.findViewById(R.id.imageCategoryBackgroud);
                    holder.categoryCountText = convertView.findViewById(R.id.txtCategoryItemCount);
                    // Header titles are clickable, while search group titles below are not.
                    holder.parentNameText.setClickable(true);
                    break;
                }
                case 1: {
                    convertView = inflater.inflate(R.layout.listitem_item, null, false);
                    holder.visualImage = convertView.findViewById(R.id.imgVisual);
                    holder.nameText = convertView.findViewById(R.id.tvName);
                    holder.itemIdText = convertView.findViewById(R.id.tvItemId);
                    holder.basketCountText = convertView.findViewById(R.id.txtItemsCountInBasket);
                    holder.measurementText = convertView.findViewById(R.id.txtMeasurementDescription);
                    holder.parentNameText = convertView.findViewById(R.id.txtFirstParentName);
                    holder.inventoryText = convertView.findViewById(R.id.txtInventoryQuantity);
                    holder.priceText = convertView.findViewById(R.id.txtPrice);
                    holder.removeButton = convertView.findViewById(R.id.removeItemButton);
                    holder.plusButton = convertView.findViewById(R.id.btnPlusToBasket);
                    holder.addToBasketButton = convertView.findViewById(R.id.btnAddToBasket);
                    holder.newItemTag = convertView.findViewById(R.id.tvNewItemTag);
                    holder.itemClickArea = convertView.findViewById(R.id.panelItemClickArea);
                    holder.wasSoldImage = convertView.findViewById(R.id.imgWasSold);
                    holder.likedImage = convertView.findViewById(R.id.imgIsLiked);
                    LinearLayout viewCampaignInfo = convertView.findViewById(R.id.layoutCampaignInfo);
                    AppCompatTextView tvOrderStartEndDate = convertView.findViewById(R.id.tvOrderStartEndDate);
                    AppCompatTextView tvShipmentStartEndDate = convertView.findViewById(R.id.tvShipmentStartEndDate);
                    break;
                }
                case 2: {
                    convertView = inflater.inflate(R.layout.listitem_items_group_title_search, null, false);
                    holder.parentNameText = convertView.findViewById(R.id.txtFirstParentName);
                    holder.parentNameText.setClickable(false);
                    break;
                }
            }
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        // Any exception while binding is printed, and the row is returned with whatever was set
        // before it.
        try {
            ListItem listItem = getItem(position);
            if (type == 0) {
                Category category = listItem.category;
                // The title shows the category's parent path, and the Category object itself is
                // stored as the title's tag.
                holder.parentNameText.setText(category.getParentPath(category, category.name));
                holder.parentNameText.setTag(listItem.category);
                holder.categoryCountText.setText(category.getSubDescription(realm, expandedCategoryIds));
                ImageManager.loadImage(holder.categoryBackground, category.visualUrl);
                // Only categories with subcategories show the expand button. Its lambda captures
                // the id, so a recycled row reports the category it was last bound to.
                if (category.subCategories.size() > 0) {
                    final String categoryId = category.id;
                    holder.showSubCategoriesButton.setTag(category.id);
                    holder.showSubCategoriesButton.setVisibility(View.VISIBLE);
                    holder.showSubCategoriesButton.setOnClickListener(
                            (v) -> {
                                if (categoryClickListener != null) {
                                    categoryClickListener.onCategoryClick(categoryId);
                                }
                            }
                    );
                } else {
                    holder.showSubCategoriesButton.setVisibility(View.GONE);
                }
            } else if (type == 1) {
                Item item = listItem.item;

                // No price shown: hide the basket buttons
                if (item.getPriceForUnits().equals("-")) {
                    holder.plusButton.setVisibility(View.GONE);
                    holder.addToBasketButton.setVisibility(View.GONE);
                } else {
                    holder.plusButton.setVisibility(View.VISIBLE);
                    holder.addToBasketButton.setVisibility(View.VISIBLE);
                }

                holder.nameText.setText(item.name);
                holder.itemIdText.setText(item.id);
                holder.measurementText.setText(item.getMesaurementDescription());
                holder.inventoryText.setText(item.getInventoryTxt());
                holder.inventoryText.setBackgroundResource(item.getInventoryStatusColor());
                holder.priceText.setText(item.getPriceForUnits());
                holder.itemClickArea.setTag(item.id);
                ImageManager.loadImage(holder.visualImage, item.getVisual());

                // New items
                holder.newItemTag.setVisibility(View.GONE);
                if (item.isNew) {
                    holder.newItemTag.setVisibility(View.VISIBLE);
                    holder.newItemTag.setText(TranslationManager.translate("NewItem"));
                }

                // Campaigns
                if (item.isCampaign) {
                    holder.newItemTag.setVisibility(View.VISIBLE);
                    holder.newItemTag.setText(TranslationManager.translate("Offer"));
                }

                // INVISIBLE rather than GONE keeps the mark's space in the layout, so rows line up
                // whether or not the item was sold.
                holder.wasSoldImage.setVisibility(View.INVISIBLE);
                if (item.getSoldToCustomer()) {
                    holder.wasSoldImage.setVisibility(View.VISIBLE);
                }

                holder.addToBasketButton.setTag(item);

                Button btnButton = holder.removeButton;
                TextView editText = holder.basketCountText;
                // Count and remove button are refreshed before the listeners are attached. New
                // listeners are made on every bind, so they hold this row's current item and
                // views.
                updateBasketControls(btnButton, editText, item);
                AppCompatImageView imgImageView = holder.visualImage;
                holder.plusButton.setOnClickListener(new IncreaseClickListener(this, item, imgImageView, btnButton, editText));
                holder.removeButton.setOnClickListener(new DecreaseClickListener(this, item, btnButton, editText));

                if (item.isLiked) {
                    holder.likedImage.setVisibility(View.VISIBLE);
                } else {
                    holder.likedImage.setVisibility(View.INVISIBLE);
                }

                // Read-only is applied last, so it overrides every visibility set above, including
                // the remove button state from updateBasketControls.
                if (readOnly) {
                    holder.likedImage.setVisibility(View.GONE);
                    holder.wasSoldImage.setVisibility(View.GONE);
                    holder.addToBasketButton.setVisibility(View.GONE);
                    holder.priceText.setVisibility(View.GONE);
                    holder.plusButton.setVisibility(View.GONE);
                    holder.removeButton.setVisibility(View.GONE);
                    holder.inventoryText.setVisibility(View.GONE);
                    holder.newItemTag.setVisibility(View.GONE);
                }

                // Opens the change-count dialog for this row's item; in read-only mode the button
                // is hidden, so this cannot be reached.
                holder.addToBasketButton.setOnClickListener((view) -> {
                    showChangeCountDialog(item);
                });
            } else if (type == 2) {
                holder.parentNameText.setText(listItem.subCategoryName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Shared with IncreaseCallback, which reads it to decide whether to animate and resets it
     * after each result; its first value comes from the constructor.
     */
    boolean addedOnce;

    /**
     * Positions double as ids, so ids do not stay with an entry when the list changes.
     */
    @Override
    public long getItemId(int positon) {
        return positon;
    }

    /**
     * Constructor for a list that can be read-only, with cartHasLine becoming readOnly.
     * expandedCategoryIds keeps its own empty list here.
     */
    public ItemAdapter(Context ctx, Realm realm, DialogManager dialog, ArrayList<ListItem> listItems, Boolean addedOnce, boolean cartHasLine) {
        this.realm = realm;
        this.readOnly = cartHasLine;
        this.context = ctx;
        this.inflater = LayoutInflater.from(ctx);
        this.listItems = listItems;
        this.addedOnce = addedOnce;
        splitSalesLines = AppUtils.getAppSetting().splitSalesLinesEnabled;
        this.dialog = dialog;
    }

    @Override
    public ListItem getItem(int pos) {
        return listItems.get(pos);
    }

    /**
     * Held by reference, so changes made by the caller show only after notifyDataSetChanged.
     */
    private ArrayList<ListItem> listItems;
    private boolean splitSalesLines;
    /**
     * Passed to Category.getSubDescription when building header subtitles.
     */
    private final Realm realm;
    private LayoutInflater inflater;
    /**
     * Shared DialogManager used for the under-cost reason dialog; the change-count dialog creates
     * its own.
     */
    private DialogManager dialog;

    /**
     * Caches one row's views. Only the fields for that row's type are filled, and the rest stay
     * null.
     */
    private class ItemViewHolder {
        TextView nameText;
        TextView itemIdText;
        TextView categoryCountText;
        TextView basketCountText;
        TextView measurementText;
        TextView priceText;
        TextView parentNameText;
        TextView inventoryText;
        TextView newItemTag;
        AppCompatImageView visualImage;
        AppCompatImageView categoryBackground;
        AppCompatImageView likedImage;
        Button removeButton;
        Button plusButton;
        View addToBasketButton;
        View showSubCategoriesButton;
        View itemClickArea;
        View wasSoldImage;
    }

    /**
     * Receives the id of a category whose subcategory button was tapped.
     */
    public interface CategoryClickListener {
        void onCategoryClick(String categoryId);
    }

    /**
     * This also takes effect on rows already bound, because their lambdas read the field when
     * tapped.
     */
    public void setCategoryClickListener(@Nullable CategoryClickListener listener) {
        this.categoryClickListener = listener;
    }
}
