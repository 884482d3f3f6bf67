/*
 * Wraps the activity_archived_orders view tree with typed references to its header filter and its
 * list. Both inflate overloads end in bind, which casts the root, finds each required child by ID,
 * and then either builds the instance or throws NullPointerException naming the absent ID.
 */
package com.aldatix.customprice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baktat.blgstuttgart.R;
import com.aldatix.shared.views.HeaderFilterLayout;

/**
 * A view binding for the activity_archived_orders layout.
 */
public final class ArchivedOrdersBinding {

    @NonNull
    private final RelativeLayout root;

    @NonNull
    public final HeaderFilterLayout headerFilterLayout;

    @NonNull
    public final ListView listView;

    /**
     * topAppBar receives the same object as root, because bind passes the cast rootView for both.
     */
    private ArchivedOrdersBinding(@NonNull RelativeLayout root, @NonNull RelativeLayout topAppBar,
                                  @NonNull HeaderFilterLayout headerFilterLayout,
                                  @NonNull ListView listView) {
        this.root = root;
        this.headerFilterLayout = headerFilterLayout;
        this.listView = listView;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return root;
    }

    /**
     * Inflates the activity_archived_orders layout and binds its views.
     */
    @NonNull
    public static ArchivedOrdersBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the activity_archived_orders layout and binds its views.
     */
    @NonNull
    public static ArchivedOrdersBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so that inflate returns the new root rather than parent, which
        // is the view bind needs; a non-null parent still supplies layout params. If
        // attachToParent is true, parent must be non-null or addView throws NullPointerException.
        View root = inflater.inflate(R.layout.activity_archived_orders, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the views in the hierarchy to a new instance of the view binding.
     */
    @NonNull
    public static ArchivedOrdersBinding bind(@NonNull View rootView) {
        int id;
        // id always holds the ID being looked up, so a break lets the code below name the absent
        // view. Lookups run in order and the first missing one wins.
        missingId: {

            // This cast runs before any lookup, so a root that is not a RelativeLayout fails with
            // ClassCastException instead of the missing-ID error.
            RelativeLayout topAppBar = (RelativeLayout) rootView;

            id = R.id.listHeaderLayout;
            HeaderFilterLayout headerFilterLayout = rootView.findViewById(id);
            if (headerFilterLayout == null) {
                break missingId;
            }

            id = R.id.listView;
            ListView listView = rootView.findViewById(id);
            if (listView == null) {
                break missingId;
            }

            return new ArchivedOrdersBinding((RelativeLayout) rootView, topAppBar,
                    headerFilterLayout, listView);
        }
        // getResourceName gives the package:type/entry form, so a missing list produces a message
        // ending in id/listView.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
