/*
 * Wraps the activity_debug view tree with typed references to a button and two LinearLayout
 * containers. Both inflate overloads end in bind, which looks up the three views in order. It
 * either builds the instance or throws NullPointerException naming the first absent ID.
 */
package com.aldatix.customprice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baktat.blgstuttgart.R;

/**
 * A view binding for the activity_debug layout.
 */
public final class DebugBinding {

    @NonNull
    private final LinearLayout root;

    @NonNull
    public final Button goArchivedOrdersButton;

    @NonNull
    public final LinearLayout dbMaintenanceOperationsLayout;

    @NonNull
    public final LinearLayout dbObjectsLayout;

    private DebugBinding(@NonNull LinearLayout root, @NonNull Button goArchivedOrdersButton,
                         @NonNull LinearLayout dbMaintenanceOperationsLayout,
                         @NonNull LinearLayout dbObjectsLayout) {
        this.root = root;
        this.goArchivedOrdersButton = goArchivedOrdersButton;
        this.dbMaintenanceOperationsLayout = dbMaintenanceOperationsLayout;
        this.dbObjectsLayout = dbObjectsLayout;
    }

    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    /**
     * Inflates the activity_debug layout and binds its views.
     */
    @NonNull
    public static DebugBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflated root gets no parent-derived layout params and is left
        // unattached.
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the activity_debug layout and binds its views.
     */
    @NonNull
    public static DebugBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                       boolean attachToParent) {
        // attachToRoot is false so the returned view is the new root itself, which bind casts;
        // parent, if given, only supplies layout params. attachToParent true requires a non-null
        // parent, or addView throws.
        View root = inflater.inflate(R.layout.activity_debug, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the views in the hierarchy to a new instance of the view binding.
     */
    @NonNull
    public static DebugBinding bind(@NonNull View rootView) {
        int id;
        // Breaking out of this labeled block skips the constructor while id still holds the failed
        // lookup's ID. A missing layoutDbObjects, for example, yields a message ending in
        // id/layoutDbObjects.
        missingId: {

            id = R.id.btnGoArchivedOrders;
            Button goArchivedOrdersButton = rootView.findViewById(id);
            if (goArchivedOrdersButton == null) {
                break missingId;
            }

            id = R.id.layoutDbMaintenanceOperations;
            LinearLayout dbMaintenanceOperationsLayout = rootView.findViewById(id);
            if (dbMaintenanceOperationsLayout == null) {
                break missingId;
            }

            id = R.id.layoutDbObjects;
            LinearLayout dbObjectsLayout = rootView.findViewById(id);
            if (dbObjectsLayout == null) {
                break missingId;
            }

            // The cast happens only after all three lookups succeed, so a root that is not a
            // LinearLayout throws ClassCastException here.
            return new DebugBinding((LinearLayout) rootView, goArchivedOrdersButton,
                    dbMaintenanceOperationsLayout, dbObjectsLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
