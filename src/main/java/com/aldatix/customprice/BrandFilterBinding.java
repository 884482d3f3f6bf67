/*
 * Wraps the activity_brand_filter view tree: apply and clear buttons, the brand RecyclerView, and
 * a nested TopAppBarBinding for the app bar. Both inflate overloads end in bind, which looks up
 * each required view in order. It either builds the instance or throws NullPointerException naming
 * the first absent ID.
 */
package com.aldatix.customprice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.baktat.blgstuttgart.R;
import com.aldatix.shared.views.TranslatableTextView;

/**
 * A view binding for the activity_brand_filter layout.
 */
public final class BrandFilterBinding {

    @NonNull
    private final RelativeLayout root;

    @NonNull
    public final TranslatableTextView applyButton;

    @NonNull
    public final TranslatableTextView clearButton;

    @NonNull
    public final RecyclerView brandList;

    /**
     * This is a second-level binding, so the back image is reached as topAppBar.backImage rather
     * than directly.
     */
    @NonNull
    public final TopAppBarBinding topAppBar;

    private BrandFilterBinding(@NonNull RelativeLayout root, @NonNull TranslatableTextView applyButton,
                               @NonNull TranslatableTextView clearButton, @NonNull RecyclerView brandList,
                               @NonNull TopAppBarBinding topAppBar) {
        this.root = root;
        this.applyButton = applyButton;
        this.clearButton = clearButton;
        this.brandList = brandList;
        this.topAppBar = topAppBar;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return root;
    }

    /**
     * Inflates the activity_brand_filter layout and binds its views.
     */
    @NonNull
    public static BrandFilterBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the activity_brand_filter layout and binds its views.
     */
    @NonNull
    public static BrandFilterBinding inflate(@NonNull LayoutInflater inflater,
                                             @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so that the inflated root, not parent, reaches bind; parent
        // only lends layout params. Passing attachToParent true with a null parent makes addView
        // throw NullPointerException.
        View root = inflater.inflate(R.layout.activity_brand_filter, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the views in the hierarchy to a new instance of the view binding.
     */
    @NonNull
    public static BrandFilterBinding bind(@NonNull View rootView) {
        int id;
        // id always names the lookup in progress, so a break reports exactly that view. For
        // example, a missing lvBrand gives a message ending in id/lvBrand.
        missingId: {

            id = R.id.btnApply;
            TranslatableTextView applyButton = rootView.findViewById(id);
            if (applyButton == null) {
                break missingId;
            }

            id = R.id.btnClear;
            TranslatableTextView clearButton = rootView.findViewById(id);
            if (clearButton == null) {
                break missingId;
            }

            id = R.id.lvBrand;
            RecyclerView brandList = rootView.findViewById(id);
            if (brandList == null) {
                break missingId;
            }

            id = R.id.view_top_app_bar_base;
            View topAppBar = rootView.findViewById(id);
            if (topAppBar == null) {
                break missingId;
            }
            // TopAppBarBinding.bind looks up img_back inside the found app bar and casts the app
            // bar to RelativeLayout. The app bar view must therefore be a RelativeLayout
            // containing img_back, or binding fails there with its own exception.
            TopAppBarBinding topAppBarBinding = TopAppBarBinding.bind(topAppBar);

            // The cast runs only after every lookup succeeds, and a root of any other type throws
            // ClassCastException.
            return new BrandFilterBinding((RelativeLayout) rootView, applyButton, clearButton,
                    brandList, topAppBarBinding);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
