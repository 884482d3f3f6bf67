/*
 * Wraps a panel whose root is a LinearLayout and gives typed access to its price-entry fields,
 * labels and layouts. The static bind method looks up each required view id in a fixed order and
 * builds the binding only when every lookup finds a view. The first missing id ends the chain and
 * is reported in a NullPointerException that names that resource. The ImageView ic and the panel
 * LinearLayout must exist for bind to succeed, but the binding keeps no field for them.
 */
package com.aldatix.customprice;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.baktat.blgstuttgart.R;
import com.aldatix.shared.views.TranslatableTextView;

public final class CustomPricePanelBinding {
    /**
     * Every field is non-null because bind throws before reaching the constructor if any required
     * view is absent.
     */
    @NonNull
    public final EditText edtCustomPriceBase;

    @NonNull
    public final EditText edtPercentage;

    @NonNull
    public final EditText edtSelectedUnitCustomPrice;

    @NonNull
    public final LinearLayout layoutCustomPrice;

    @NonNull
    public final LinearLayout layoutPrice;

    @NonNull
    public final TranslatableTextView message;

    @NonNull
    public final AppCompatTextView tvBase;

    @NonNull
    public final AppCompatTextView tvCustomPriceBaseUnitOfMeasureTitle;

    @NonNull
    public final AppCompatTextView tvSelectedPriceTitle;

    @NonNull
    public final AppCompatTextView tvTotalPrice;

    @NonNull
    public final LinearLayout viewItemPriceLayout;

    /**
     * Private, so bind is the only way to build an instance; the root, ic and
     * panelCustomPricePanel are accepted here but not assigned to fields.
     */
    private CustomPricePanelBinding(@NonNull LinearLayout rootView,
            @NonNull EditText edtCustomPriceBase, @NonNull EditText edtPercentage,
            @NonNull EditText edtSelectedUnitCustomPrice, @NonNull ImageView ic,
            @NonNull LinearLayout layoutCustomPrice, @NonNull LinearLayout layoutPrice,
            @NonNull TranslatableTextView message, @NonNull LinearLayout panelCustomPricePanel,
            @NonNull AppCompatTextView tvBase,
            @NonNull AppCompatTextView tvCustomPriceBaseUnitOfMeasureTitle,
            @NonNull AppCompatTextView tvSelectedPriceTitle,
            @NonNull AppCompatTextView tvTotalPrice,
            @NonNull LinearLayout viewItemPriceLayout) {
        this.edtCustomPriceBase = edtCustomPriceBase;
        this.edtPercentage = edtPercentage;
        this.edtSelectedUnitCustomPrice = edtSelectedUnitCustomPrice;
        this.layoutCustomPrice = layoutCustomPrice;
        this.layoutPrice = layoutPrice;
        this.message = message;
        this.tvBase = tvBase;
        this.tvCustomPriceBaseUnitOfMeasureTitle = tvCustomPriceBaseUnitOfMeasureTitle;
        this.tvSelectedPriceTitle = tvSelectedPriceTitle;
        this.tvTotalPrice = tvTotalPrice;
        this.viewItemPriceLayout = viewItemPriceLayout;
    }

    /**
     * rootView must hold all twelve ids among itself and its descendants and must itself be a
     * LinearLayout; otherwise the cast below throws ClassCastException, even though every lookup
     * succeeded.
     */
    @NonNull
    public static CustomPricePanelBinding bind(@NonNull View rootView) {
        // Holds the id most recently looked up, so after a failed check it names exactly the view
        // that was missing.
        int id;
        // Lookups run in a fixed order, and each one happens only if all earlier views were found.
        id = R.id.edtCustomPriceBase;
        EditText edtCustomPriceBase = rootView.findViewById(id);
        if (edtCustomPriceBase != null) {
            id = R.id.edtPercentage;
            EditText edtPercentage = rootView.findViewById(id);
            if (edtPercentage != null) {
                id = R.id.edtSelectedUnitCustomPrice;
                EditText edtSelectedUnitCustomPrice = rootView.findViewById(id);
                if (edtSelectedUnitCustomPrice != null) {
                    // Required to exist even though the binding stores no reference to it.
                    id = R.id.ic;
                    ImageView ic = rootView.findViewById(id);
                    if (ic != null) {
                        id = R.id.layoutCustomPrice;
                        LinearLayout layoutCustomPrice = rootView.findViewById(id);
                        if (layoutCustomPrice != null) {
                            id = R.id.layoutPrice;
                            LinearLayout layoutPrice = rootView.findViewById(id);
                            if (layoutPrice != null) {
                                id = R.id.message;
                                TranslatableTextView message = rootView.findViewById(id);
                                if (message != null) {
                                    // Also required without being kept in a field.
                                    id = R.id.panelCustomPricePanel;
                                    LinearLayout panelCustomPricePanel = rootView.findViewById(id);
                                    if (panelCustomPricePanel != null) {
                                        id = R.id.tvBase;
                                        AppCompatTextView tvBase = rootView.findViewById(id);
                                        if (tvBase != null) {
                                            id = R.id.tvCustomPriceBaseUnitOfMeasureTitle;
                                            AppCompatTextView tvCustomPriceBaseUnitOfMeasureTitle = rootView.findViewById(id);
                                            if (tvCustomPriceBaseUnitOfMeasureTitle != null) {
                                                id = R.id.tvSelectedPriceTitle;
                                                AppCompatTextView tvSelectedPriceTitle = rootView.findViewById(id);
                                                if (tvSelectedPriceTitle != null) {
                                                    id = R.id.tvTotalPrice;
                                                    AppCompatTextView tvTotalPrice = rootView.findViewById(id);
                                                    if (tvTotalPrice != null) {
                                                        // The resource id uses underscores, while the field
                                                        // uses the camel-case name viewItemPriceLayout.
                                                        id = R.id.view_item_price_layout;
                                                        LinearLayout viewItemPriceLayout = rootView.findViewById(id);
                                                        if (viewItemPriceLayout != null) {
                                                            // Reached only when every check above passed; the
                                                            // root is cast here to match the constructor's
                                                            // parameter type.
                                                            return new CustomPricePanelBinding((LinearLayout) rootView,
                                                                    edtCustomPriceBase, edtPercentage,
                                                                    edtSelectedUnitCustomPrice, ic, layoutCustomPrice,
                                                                    layoutPrice, message, panelCustomPricePanel, tvBase,
                                                                    tvCustomPriceBaseUnitOfMeasureTitle,
                                                                    tvSelectedPriceTitle, tvTotalPrice,
                                                                    viewItemPriceLayout);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: if edtPercentage is found but edtSelectedUnitCustomPrice is not, id still
        // equals R.id.edtSelectedUnitCustomPrice, and getResourceName returns its full
        // package:type/entry name.
        String missingId = rootView.getResources().getResourceName(id);
        // Nothing is returned on this path; callers get an unchecked exception whose message ends
        // with that resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
