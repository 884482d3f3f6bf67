package com.aldatix.customprice;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.baktat.blgstuttgart.R;

/**
 * A view binding for the included top app bar layout.
 */
public final class TopAppBarBinding {

    @NonNull
    public final ImageView backImage;

    /**
     * rootView is accepted but not stored; only the back image is kept.
     */
    private TopAppBarBinding(@NonNull RelativeLayout rootView, @NonNull ImageView backImage) {
        this.backImage = backImage;
    }

    /**
     * Binds the views in the hierarchy to a new instance of the view binding.
     */
    @NonNull
    public static TopAppBarBinding bind(@NonNull View rootView) {
        // With a single lookup, id is fixed before the block and always names the back image on
        // failure.
        int id = R.id.img_back;
        missingId: {

            ImageView backImage = rootView.findViewById(id);
            if (backImage == null) {
                break missingId;
            }

            // The included root must be a RelativeLayout; any other type throws ClassCastException
            // after the image is found.
            return new TopAppBarBinding((RelativeLayout) rootView, backImage);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
