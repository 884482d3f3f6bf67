/*
 * Binds an already inflated search toolbar whose root is an AppBarLayout. bind confirms that
 * eleven child views exist, among them the back and right button containers, the close image, the
 * search field and the title views. It throws with the resource name of the first one missing. The
 * binding keeps only the back button container and the title text as fields.
 */
package com.aldatix.customprice;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.baktat.blgstuttgart.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;

public final class SearchToolbarBinding {
  @NonNull
  public final RelativeLayout backButtonContainerLayout;

  @NonNull
  public final AppCompatTextView titleTextView;

  /**
   * Argument order matches the lookup order, and the root appears twice, as rootView and again as
   * searchToolbarLayout.
   */
  private SearchToolbarBinding(@NonNull AppBarLayout rootView,
      @NonNull RelativeLayout backButtonContainerLayout, @NonNull AppCompatImageView closeImage,
      @NonNull RelativeLayout closeSearchImageViewContainerLayout,
      @NonNull AppCompatImageView leftImageView, @NonNull MaterialButton rightButton,
      @NonNull RelativeLayout rightButtonContainerLayout, @NonNull AppBarLayout searchToolbarLayout,
      @NonNull LinearLayout searchContainerLayout, @NonNull EditText searchEditText,
      @NonNull AppCompatImageView titleAccessoryView, @NonNull LinearLayout titleContainerLayout,
      @NonNull AppCompatTextView titleTextView) {
    this.backButtonContainerLayout = backButtonContainerLayout;
    this.titleTextView = titleTextView;
  }

  /**
   * Precondition: rootView is an AppBarLayout that contains all eleven ids; findViewById also
   * matches the root itself, so an id set on the root counts.
   */
  @NonNull
  public static SearchToolbarBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.backButtonContainerLayout;
      RelativeLayout backButtonContainerLayout = rootView.findViewById(id);
      if (backButtonContainerLayout == null) {
        break missingId;
      }

      id = R.id.closeImage;
      AppCompatImageView closeImage = rootView.findViewById(id);
      if (closeImage == null) {
        break missingId;
      }

      id = R.id.closeSearchImageViewContainerLayout;
      RelativeLayout closeSearchImageViewContainerLayout = rootView.findViewById(id);
      if (closeSearchImageViewContainerLayout == null) {
        break missingId;
      }

      id = R.id.leftImageView;
      AppCompatImageView leftImageView = rootView.findViewById(id);
      if (leftImageView == null) {
        break missingId;
      }

      id = R.id.rightButton;
      MaterialButton rightButton = rootView.findViewById(id);
      if (rightButton == null) {
        break missingId;
      }

      id = R.id.rightButtonContainerLayout;
      RelativeLayout rightButtonContainerLayout = rootView.findViewById(id);
      if (rightButtonContainerLayout == null) {
        break missingId;
      }

      // The root cast sits between the sixth and seventh lookups, so a non-AppBarLayout root fails
      // here only if the first six children are found; a missing child among those six is reported
      // first.
      AppBarLayout searchToolbarLayout = (AppBarLayout) rootView;

      // The remaining five lookups cover the search field, its container and the title views, and
      // the first absent one decides the reported id.
      id = R.id.searchContainerLayout;
      LinearLayout searchContainerLayout = rootView.findViewById(id);
      if (searchContainerLayout == null) {
        break missingId;
      }

      id = R.id.searchEditText;
      EditText searchEditText = rootView.findViewById(id);
      if (searchEditText == null) {
        break missingId;
      }

      id = R.id.titleAccessoryView;
      AppCompatImageView titleAccessoryView = rootView.findViewById(id);
      if (titleAccessoryView == null) {
        break missingId;
      }

      id = R.id.titleContainerLayout;
      LinearLayout titleContainerLayout = rootView.findViewById(id);
      if (titleContainerLayout == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      AppCompatTextView titleTextView = rootView.findViewById(id);
      if (titleTextView == null) {
        break missingId;
      }

      // rootView is cast again here, but it is the same object already held in
      // searchToolbarLayout, so this cast cannot fail once the one above has passed.
      return new SearchToolbarBinding((AppBarLayout) rootView, backButtonContainerLayout,
          closeImage, closeSearchImageViewContainerLayout, leftImageView, rightButton,
          rightButtonContainerLayout, searchToolbarLayout, searchContainerLayout, searchEditText,
          titleAccessoryView, titleContainerLayout, titleTextView);
    }
    // id holds the lookup that failed; for example, it is R.id.closeImage when only the close
    // image is missing, which gives a message ending in id/closeImage.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
