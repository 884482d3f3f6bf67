/*
 * Holds typed references to the views of one brand list row. inflate builds the listitem_brand
 * view tree and passes it to bind. bind finds the logo image, the check image and the name text,
 * and fails fast if any of them is absent. Callers read the row root and those three views from
 * the final fields.
 */
package com.aldatix.customprice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.baktat.blgstuttgart.R;

public final class BrandItemBinding {
  /**
   * This is the same view object bind was given, cast to RelativeLayout, so any other root type
   * makes bind throw ClassCastException.
   */
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageView imgBrandLogo;

  @NonNull
  public final ImageView imgCheck;

  @NonNull
  public final TextView tvBrandName;

  private BrandItemBinding(@NonNull RelativeLayout root,
      @NonNull AppCompatImageView imgBrandLogo, @NonNull ImageView imgCheck,
      @NonNull TextView tvBrandName, @NonNull RelativeLayout rootView) {
    this.imgBrandLogo = imgBrandLogo;
    this.imgCheck = imgCheck;
    this.tvBrandName = tvBrandName;
    this.rootView = rootView;
  }

  @NonNull
  public static BrandItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attach false so parent can still supply layout params, and
    // attaching is done by hand below; when attachToParent is true, parent must be non-null
    // because addView is called on it.
    View root = inflater.inflate(R.layout.listitem_brand, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BrandItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.imgBrandLogo;
      AppCompatImageView imgBrandLogo = rootView.findViewById(id);
      if (imgBrandLogo == null) {
        break missingId;
      }

      id = R.id.imgCheck;
      ImageView imgCheck = rootView.findViewById(id);
      if (imgCheck == null) {
        break missingId;
      }

      id = R.id.tvBrandName;
      TextView tvBrandName = rootView.findViewById(id);
      if (tvBrandName == null) {
        break missingId;
      }

      RelativeLayout rootLayout = (RelativeLayout) rootView;
      return new BrandItemBinding(rootLayout, imgBrandLogo, imgCheck, tvBrandName, rootLayout);
    }
    // This is reached only through a break, with id still holding the lookup that failed; for
    // example, a missing check image yields its name in package:id/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
