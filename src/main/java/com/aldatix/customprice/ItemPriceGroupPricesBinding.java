/*
 * Wraps the activity_item_price_group_prices view tree with typed references to a back image and
 * two scroll-disabled price-group lists, one ListView-based and one RecyclerView-based. bind
 * checks four IDs in order, including layoutTopBar. It either builds the instance or throws
 * NullPointerException naming the first absent ID.
 */
package com.aldatix.customprice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baktat.blgstuttgart.R;
import com.aldatix.shared.utils.ScrollDisabledListView;
import com.aldatix.shared.views.ScrollDisabledRecyclerView;

/**
 * A view binding for the activity_item_price_group_prices layout.
 */
public final class ItemPriceGroupPricesBinding {

    @NonNull
    private final LinearLayout root;

    @NonNull
    public final ImageView backImage;

    @NonNull
    public final ScrollDisabledListView priceGroupListView;

    @NonNull
    public final ScrollDisabledRecyclerView priceGroupRecyclerView;

    private ItemPriceGroupPricesBinding(@NonNull LinearLayout root, @NonNull ImageView backImage,
                                        @NonNull RelativeLayout layoutTopBar,
                                        @NonNull ScrollDisabledListView priceGroupListView,
                                        @NonNull ScrollDisabledRecyclerView priceGroupRecyclerView) {
        this.root = root;
        this.backImage = backImage;
        this.priceGroupListView = priceGroupListView;
        this.priceGroupRecyclerView = priceGroupRecyclerView;
    }

    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    /**
     * Inflates the activity_item_price_group_prices layout and binds its views.
     */
    @NonNull
    public static ItemPriceGroupPricesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the activity_item_price_group_prices layout and binds its views.
     */
    @NonNull
    public static ItemPriceGroupPricesBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so inflate hands back the new root for bind; parent, when given,
        // only lends layout params. attachToParent true with a null parent throws in addView.
        View root = inflater.inflate(R.layout.activity_item_price_group_prices, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the views in the hierarchy to a new instance of the view binding.
     */
    @NonNull
    public static ItemPriceGroupPricesBinding bind(@NonNull View rootView) {
        int id;
        // id is reassigned before each lookup, so the break carries the last ID tried. A missing
        // rv_price_group, for example, yields a message ending in id/rv_price_group.
        missingId: {

            // img_back is checked first, so when several views are absent the error names only
            // this earliest one.
            id = R.id.img_back;
            ImageView backImage = rootView.findViewById(id);
            if (backImage == null) {
                break missingId;
            }

            // layoutTopBar is required for bind to succeed; a layout without it throws here.
            id = R.id.layoutTopBar;
            RelativeLayout layoutTopBar = rootView.findViewById(id);
            if (layoutTopBar == null) {
                break missingId;
            }

            id = R.id.lv_price_group;
            ScrollDisabledListView priceGroupListView = rootView.findViewById(id);
            if (priceGroupListView == null) {
                break missingId;
            }

            id = R.id.rv_price_group;
            ScrollDisabledRecyclerView priceGroupRecyclerView = rootView.findViewById(id);
            if (priceGroupRecyclerView == null) {
                break missingId;
            }

            // The LinearLayout cast runs after all four lookups, and any other root type throws
            // ClassCastException.
            return new ItemPriceGroupPricesBinding((LinearLayout) rootView, backImage, layoutTopBar,
                    priceGroupListView, priceGroupRecyclerView);
        }
        // getResourceName returns the package:type/entry form, giving text such as a message
        // ending in id/img_back.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
