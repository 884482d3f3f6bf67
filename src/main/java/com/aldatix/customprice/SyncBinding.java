/*
 * Wraps the activity_sync view tree and exposes only the loading-state text besides the root. bind
 * treats the root itself as layoutSync and requires imgVisual and tvLoadingState. It either builds
 * the instance or throws NullPointerException naming the first absent ID.
 */
package com.aldatix.customprice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.baktat.blgstuttgart.R;

/**
 * A view binding for the activity_sync layout.
 */
public final class SyncBinding {

    @NonNull
    private final RelativeLayout root;

    @NonNull
    public final TextView loadingStateText;

    /**
     * layoutSync is the same object as root, because bind passes the cast rootView for both.
     */
    private SyncBinding(@NonNull RelativeLayout root, @NonNull RelativeLayout layoutSync,
                        @NonNull AppCompatImageView imgVisual, @NonNull TextView loadingStateText) {
        this.root = root;
        this.loadingStateText = loadingStateText;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return root;
    }

    /**
     * Inflates the activity_sync layout and binds its views.
     */
    @NonNull
    public static SyncBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the activity_sync layout and binds its views.
     */
    @NonNull
    public static SyncBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                      boolean attachToParent) {
        // attachToRoot is false so inflate returns the new root rather than parent, which bind
        // needs; parent only supplies layout params. attachToParent true requires a non-null
        // parent, or addView throws.
        View root = inflater.inflate(R.layout.activity_sync, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the views in the hierarchy to a new instance of the view binding.
     */
    @NonNull
    public static SyncBinding bind(@NonNull View rootView) {
        int id;
        missingId: {

            // This cast runs before any lookup, so a non-RelativeLayout root throws
            // ClassCastException rather than the missing-ID error.
            RelativeLayout layoutSync = (RelativeLayout) rootView;

            // imgVisual must be present for bind to succeed. It is checked first, so when both
            // views are missing the message names imgVisual, ending in id/imgVisual.
            id = R.id.imgVisual;
            AppCompatImageView imgVisual = rootView.findViewById(id);
            if (imgVisual == null) {
                break missingId;
            }

            id = R.id.tvLoadingState;
            TextView loadingStateText = rootView.findViewById(id);
            if (loadingStateText == null) {
                break missingId;
            }

            return new SyncBinding((RelativeLayout) rootView, layoutSync, imgVisual,
                    loadingStateText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
