/*
 * Wraps the activity_new_item_detail view tree: add-to-basket controls, a unit-of-measure
 * TabLayout, and lists for last prices, campaigns and sales lines. It also holds three nested
 * bindings for the app bar, item info and item price views. Both inflate overloads end in bind,
 * which resolves fourteen IDs in a fixed order and hands each nested container to its own
 * binding's bind. It either returns the instance or throws NullPointerException naming the first
 * absent ID.
 */
package com.aldatix.customprice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baktat.blgstuttgart.R;
import com.aldatix.shared.utils.ScrollDisabledListView;
import com.aldatix.shared.views.ScrollDisabledRecyclerView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

/**
 * A view binding for the activity_new_item_detail layout.
 */
public final class NewItemDetailBinding {

    @NonNull
    private final LinearLayout root;

    @NonNull
    public final MaterialButton btnAdd;

    @NonNull
    public final ImageView btnShowPriceGroupPrices;

    @NonNull
    public final EditText edtBasketCount;

    @NonNull
    public final LinearLayout layoutAdd;

    @NonNull
    public final LinearLayout layoutAddedToBasket;

    /**
     * This holds a nested binding rather than a view, so the app bar's own children are reached
     * through it.
     */
    @NonNull
    public final SearchToolbarBinding layoutAppBar;

    @NonNull
    public final LinearLayout layoutLastPrices;

    @NonNull
    public final LinearLayout layoutPreOrderCampaignsForItemDetail;

    @NonNull
    public final ScrollDisabledRecyclerView rvLastPrices;

    /**
     * This field is typed as ScrollDisabledListView, matching the type bind uses when it looks up
     * the rvPreOrderCampaigns ID.
     */
    @NonNull
    public final ScrollDisabledListView rvPreOrderCampaigns;

    @NonNull
    public final ScrollDisabledRecyclerView rvSalesLine;

    @NonNull
    public final TabLayout tabLayoutUnitOfMeasure;

    /**
     * Like viewItemPrice below, this holds a nested binding, whose inner views are reached through
     * it rather than through this class.
     */
    @NonNull
    public final ItemDetailBinding viewItemInfo;

    @NonNull
    public final CustomPricePanelBinding viewItemPrice;

    /**
     * Parameters arrive in the order bind looks the views up. Each is stored in the field named
     * after the ID it was found under; for example, addButton goes to btnAdd and appBar to
     * layoutAppBar.
     */
    private NewItemDetailBinding(@NonNull LinearLayout root, @NonNull MaterialButton addButton,
                                 @NonNull ImageView showPriceGroupPricesImage,
                                 @NonNull EditText basketCountEdit, @NonNull LinearLayout addLayout,
                                 @NonNull LinearLayout addedToBasketLayout,
                                 @NonNull SearchToolbarBinding appBar,
                                 @NonNull LinearLayout lastPricesLayout,
                                 @NonNull LinearLayout preOrderCampaignsLayout,
                                 @NonNull ScrollDisabledRecyclerView lastPricesRecycler,
                                 @NonNull ScrollDisabledListView preOrderCampaignsList,
                                 @NonNull ScrollDisabledRecyclerView salesLineRecycler,
                                 @NonNull TabLayout unitOfMeasureTabs,
                                 @NonNull ItemDetailBinding itemInfo,
                                 @NonNull CustomPricePanelBinding itemPrice) {
        this.root = root;
        this.btnAdd = addButton;
        this.btnShowPriceGroupPrices = showPriceGroupPricesImage;
        this.edtBasketCount = basketCountEdit;
        this.layoutAdd = addLayout;
        this.layoutAddedToBasket = addedToBasketLayout;
        this.layoutAppBar = appBar;
        this.layoutLastPrices = lastPricesLayout;
        this.layoutPreOrderCampaignsForItemDetail = preOrderCampaignsLayout;
        this.rvLastPrices = lastPricesRecycler;
        this.rvPreOrderCampaigns = preOrderCampaignsList;
        this.rvSalesLine = salesLineRecycler;
        this.tabLayoutUnitOfMeasure = unitOfMeasureTabs;
        this.viewItemInfo = itemInfo;
        this.viewItemPrice = itemPrice;
    }

    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    /**
     * Inflates the activity_new_item_detail layout and binds its views.
     */
    @NonNull
    public static NewItemDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no parent-derived layout params and is left unattached.
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the activity_new_item_detail layout and binds its views.
     */
    @NonNull
    public static NewItemDetailBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so inflate returns the new root, not parent, and bind can cast it
        // to LinearLayout; a non-null parent only supplies layout params. attachToParent true with
        // a null parent makes addView throw NullPointerException.
        View root = inflater.inflate(R.layout.activity_new_item_detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the views in the hierarchy to a new instance of the view binding.
     */
    @NonNull
    public static NewItemDetailBinding bind(@NonNull View rootView) {
        int id;
        // id is set before every lookup, so a break carries the ID that failed. With
        // layoutLastPrices absent, the message ends in id/layoutLastPrices and the six later IDs
        // are never checked.
        missingId: {

            id = R.id.btnAdd;
            MaterialButton addButton = rootView.findViewById(id);
            if (addButton == null) {
                break missingId;
            }

            id = R.id.btnShowPriceGroupPrices;
            ImageView showPriceGroupPricesImage = rootView.findViewById(id);
            if (showPriceGroupPricesImage == null) {
                break missingId;
            }

            id = R.id.edtBasketCount;
            EditText basketCountEdit = rootView.findViewById(id);
            if (basketCountEdit == null) {
                break missingId;
            }

            id = R.id.layoutAdd;
            LinearLayout addLayout = rootView.findViewById(id);
            if (addLayout == null) {
                break missingId;
            }

            id = R.id.layoutAddedToBasket;
            LinearLayout addedToBasketLayout = rootView.findViewById(id);
            if (addedToBasketLayout == null) {
                break missingId;
            }

            id = R.id.layoutAppBar;
            // This is found as a plain View and handed to SearchToolbarBinding.bind, so the null
            // check here covers only the container; its contents are left to that binding.
            View appBar = rootView.findViewById(id);
            if (appBar == null) {
                break missingId;
            }
            // This nested bind runs before the remaining lookups, so any exception it raises
            // surfaces ahead of a missing layoutLastPrices or any later ID.
            SearchToolbarBinding appBarBinding = SearchToolbarBinding.bind(appBar);

            id = R.id.layoutLastPrices;
            LinearLayout lastPricesLayout = rootView.findViewById(id);
            if (lastPricesLayout == null) {
                break missingId;
            }

            id = R.id.layoutPreOrderCampaignsForItemDetail;
            LinearLayout preOrderCampaignsLayout = rootView.findViewById(id);
            if (preOrderCampaignsLayout == null) {
                break missingId;
            }

            id = R.id.rvLastPrices;
            ScrollDisabledRecyclerView lastPricesRecycler = rootView.findViewById(id);
            if (lastPricesRecycler == null) {
                break missingId;
            }

            id = R.id.rvPreOrderCampaigns;
            // The view under rvPreOrderCampaigns is cast to ScrollDisabledListView, so the layout
            // must declare that type under this ID.
            ScrollDisabledListView preOrderCampaignsList = rootView.findViewById(id);
            if (preOrderCampaignsList == null) {
                break missingId;
            }

            id = R.id.rvSalesLine;
            ScrollDisabledRecyclerView salesLineRecycler = rootView.findViewById(id);
            if (salesLineRecycler == null) {
                break missingId;
            }

            id = R.id.tabLayoutUnitOfMeasure;
            TabLayout unitOfMeasureTabs = rootView.findViewById(id);
            if (unitOfMeasureTabs == null) {
                break missingId;
            }

            id = R.id.viewItemInfo;
            View itemInfo = rootView.findViewById(id);
            if (itemInfo == null) {
                break missingId;
            }
            // This follows the same pattern as the app bar: presence is checked here, and contents
            // are handled by ItemDetailBinding.bind.
            ItemDetailBinding itemInfoBinding = ItemDetailBinding.bind(itemInfo);

            id = R.id.viewItemPrice;
            View itemPrice = rootView.findViewById(id);
            if (itemPrice == null) {
                break missingId;
            }
            // This is the last nested bind; only after it returns are the root cast and the
            // instance built.
            CustomPricePanelBinding itemPriceBinding = CustomPricePanelBinding.bind(itemPrice);

            // The LinearLayout cast happens last, after all fourteen lookups succeed, and any
            // other root type throws ClassCastException.
            return new NewItemDetailBinding((LinearLayout) rootView, addButton,
                    showPriceGroupPricesImage, basketCountEdit, addLayout, addedToBasketLayout,
                    appBarBinding, lastPricesLayout, preOrderCampaignsLayout, lastPricesRecycler,
                    preOrderCampaignsList, salesLineRecycler, unitOfMeasureTabs, itemInfoBinding,
                    itemPriceBinding);
        }
        // For a missing tab layout, for example, the message ends in id/tabLayoutUnitOfMeasure.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
