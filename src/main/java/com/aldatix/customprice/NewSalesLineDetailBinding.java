/*
 * Wraps the activity_new_sales_line_detail view tree: a click-area view and a nested
 * LineItemEditBinding for the dialog box. bind checks clickArea, dialogBox and scrollView2 in that
 * order. It either builds the instance or throws NullPointerException naming the first absent ID.
 */
package com.aldatix.customprice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.baktat.blgstuttgart.R;

/**
 * A view binding for the activity_new_sales_line_detail layout.
 */
public final class NewSalesLineDetailBinding {

    @NonNull
    private final ConstraintLayout root;

    @NonNull
    public final View clickArea;

    @NonNull
    public final LineItemEditBinding dialogBox;

    private NewSalesLineDetailBinding(@NonNull ConstraintLayout root, @NonNull View clickArea,
                                      @NonNull LineItemEditBinding dialogBox,
                                      @NonNull ScrollView scrollView) {
        this.root = root;
        this.clickArea = clickArea;
        this.dialogBox = dialogBox;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * Inflates the activity_new_sales_line_detail layout and binds its views.
     */
    @NonNull
    public static NewSalesLineDetailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the activity_new_sales_line_detail layout and binds its views.
     */
    @NonNull
    public static NewSalesLineDetailBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the returned view is the new root, which bind casts to
        // ConstraintLayout; parent, if given, only lends layout params. attachToParent true with a
        // null parent makes addView throw.
        View root = inflater.inflate(R.layout.activity_new_sales_line_detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the views in the hierarchy to a new instance of the view binding.
     */
    @NonNull
    public static NewSalesLineDetailBinding bind(@NonNull View rootView) {
        int id;
        // id always holds the ID being looked up, so a break reports exactly that view. A missing
        // clickArea, for example, gives a message ending in id/clickArea, and the other IDs are
        // never checked.
        missingId: {

            id = R.id.clickArea;
            View clickArea = rootView.findViewById(id);
            if (clickArea == null) {
                break missingId;
            }

            id = R.id.dialogBox;
            View dialogBox = rootView.findViewById(id);
            if (dialogBox == null) {
                break missingId;
            }
            // The nested bind runs before scrollView2 is checked, so any exception it raises is
            // seen before a missing scroll view would be reported.
            LineItemEditBinding dialogBoxBinding = LineItemEditBinding.bind(dialogBox);

            // scrollView2 must exist for bind to succeed; a layout without it throws here, after
            // the dialog box has already been bound.
            id = R.id.scrollView2;
            ScrollView scrollView = rootView.findViewById(id);
            if (scrollView == null) {
                break missingId;
            }

            // The ConstraintLayout cast runs only after every lookup succeeds, and any other root
            // type throws ClassCastException.
            return new NewSalesLineDetailBinding((ConstraintLayout) rootView, clickArea,
                    dialogBoxBinding, scrollView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
