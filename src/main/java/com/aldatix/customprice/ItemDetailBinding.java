/*
 * Wraps an inflated item detail view tree in one object whose sixteen final fields give typed
 * access to its brand row, item images, deposit list, price and see-more layouts, and the text
 * views for name, id, tax, description and stock status. bind is the only way to build it. It
 * searches the root for each id in alphabetical order and throws with the resource name of the
 * first absent view. Otherwise it casts the root to LinearLayout and passes every found view to
 * the private constructor, which copies them into the fields.
 */
package com.aldatix.customprice;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.baktat.blgstuttgart.R;
import com.aldatix.shared.views.TranslatableTextView;

public final class ItemDetailBinding {
  /**
   * Each field is final and set once in the constructor, and each is non-null because bind throws
   * before construction if any lookup fails.
   */
  @NonNull
  public final AppCompatTextView brandCode;

  @NonNull
  public final LinearLayout brandLayout;

  @NonNull
  public final AppCompatImageView brandVisual;

  @NonNull
  public final AppCompatImageView imgItem;

  @NonNull
  public final AppCompatImageView imgItemLike;

  @NonNull
  public final LinearLayout layoutDeposits;

  @NonNull
  public final LinearLayout layoutItemDetailMore;

  @NonNull
  public final LinearLayout layoutMinPrices;

  @NonNull
  public final LinearLayout layoutSeeMore;

  /**
   * Typed as RecyclerView, so the view under this id must be a RecyclerView or a subclass, or the
   * assignment in bind throws ClassCastException.
   */
  @NonNull
  public final RecyclerView rvItemDeposits;

  @NonNull
  public final AppCompatTextView tvItemDescription;

  @NonNull
  public final AppCompatTextView tvItemId;

  @NonNull
  public final AppCompatTextView tvItemTax;

  @NonNull
  public final TranslatableTextView tvMore;

  @NonNull
  public final AppCompatTextView tvName;

  /**
   * Typed as a plain TextView, unlike the AppCompatTextView fields, so the layout may use any
   * TextView subclass for this id.
   */
  @NonNull
  public final TextView tvStockStatus;

  private ItemDetailBinding(@NonNull LinearLayout rootView, @NonNull AppCompatTextView brandCode,
      @NonNull LinearLayout brandLayout, @NonNull AppCompatImageView brandVisual,
      @NonNull AppCompatImageView imgItem, @NonNull AppCompatImageView imgItemLike,
      @NonNull LinearLayout layoutDeposits, @NonNull LinearLayout layoutItemDetailMore,
      @NonNull LinearLayout layoutMinPrices, @NonNull LinearLayout layoutSeeMore,
      @NonNull RecyclerView rvItemDeposits, @NonNull AppCompatTextView tvItemDescription,
      @NonNull AppCompatTextView tvItemId, @NonNull AppCompatTextView tvItemTax,
      @NonNull TranslatableTextView tvMore, @NonNull AppCompatTextView tvName,
      @NonNull TextView tvStockStatus) {
    this.brandCode = brandCode;
    this.brandLayout = brandLayout;
    this.brandVisual = brandVisual;
    this.imgItem = imgItem;
    this.imgItemLike = imgItemLike;
    this.layoutDeposits = layoutDeposits;
    this.layoutItemDetailMore = layoutItemDetailMore;
    this.layoutMinPrices = layoutMinPrices;
    this.layoutSeeMore = layoutSeeMore;
    this.rvItemDeposits = rvItemDeposits;
    this.tvItemDescription = tvItemDescription;
    this.tvItemId = tvItemId;
    this.tvItemTax = tvItemTax;
    this.tvMore = tvMore;
    this.tvName = tvName;
    this.tvStockStatus = tvStockStatus;
  }

  /**
   * Precondition: rootView must be a LinearLayout that contains all sixteen ids in its own
   * subtree; findViewById also checks the root itself.
   */
  @NonNull
  public static ItemDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Any break from this labeled block skips the return and falls through to the throw after it;
    // for example, if tvItemTax is missing, the twelve earlier lookups succeed, id is
    // R.id.tvItemTax and the message ends in id/tvItemTax.
    missingId: {
      id = R.id.brandCode;
      AppCompatTextView brandCode = rootView.findViewById(id);
      if (brandCode == null) {
        break missingId;
      }

      id = R.id.brandLayout;
      LinearLayout brandLayout = rootView.findViewById(id);
      if (brandLayout == null) {
        break missingId;
      }

      id = R.id.brandVisual;
      AppCompatImageView brandVisual = rootView.findViewById(id);
      if (brandVisual == null) {
        break missingId;
      }

      id = R.id.imgItem;
      AppCompatImageView imgItem = rootView.findViewById(id);
      if (imgItem == null) {
        break missingId;
      }

      id = R.id.imgItemLike;
      AppCompatImageView imgItemLike = rootView.findViewById(id);
      if (imgItemLike == null) {
        break missingId;
      }

      id = R.id.layoutDeposits;
      LinearLayout layoutDeposits = rootView.findViewById(id);
      if (layoutDeposits == null) {
        break missingId;
      }

      id = R.id.layoutItemDetailMore;
      LinearLayout layoutItemDetailMore = rootView.findViewById(id);
      if (layoutItemDetailMore == null) {
        break missingId;
      }

      id = R.id.layoutMinPrices;
      LinearLayout layoutMinPrices = rootView.findViewById(id);
      if (layoutMinPrices == null) {
        break missingId;
      }

      id = R.id.layoutSeeMore;
      LinearLayout layoutSeeMore = rootView.findViewById(id);
      if (layoutSeeMore == null) {
        break missingId;
      }

      id = R.id.rvItemDeposits;
      RecyclerView rvItemDeposits = rootView.findViewById(id);
      if (rvItemDeposits == null) {
        break missingId;
      }

      id = R.id.tvItemDescription;
      AppCompatTextView tvItemDescription = rootView.findViewById(id);
      if (tvItemDescription == null) {
        break missingId;
      }

      id = R.id.tvItemId;
      AppCompatTextView tvItemId = rootView.findViewById(id);
      if (tvItemId == null) {
        break missingId;
      }

      id = R.id.tvItemTax;
      AppCompatTextView tvItemTax = rootView.findViewById(id);
      if (tvItemTax == null) {
        break missingId;
      }

      id = R.id.tvMore;
      TranslatableTextView tvMore = rootView.findViewById(id);
      if (tvMore == null) {
        break missingId;
      }

      id = R.id.tvName;
      AppCompatTextView tvName = rootView.findViewById(id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvStockStatus;
      TextView tvStockStatus = rootView.findViewById(id);
      if (tvStockStatus == null) {
        break missingId;
      }

      // The LinearLayout cast runs only once every child is found, so a root of another type
      // throws ClassCastException here rather than the missing-view error.
      return new ItemDetailBinding((LinearLayout) rootView, brandCode, brandLayout, brandVisual,
          imgItem, imgItemLike, layoutDeposits, layoutItemDetailMore, layoutMinPrices,
          layoutSeeMore, rvItemDeposits, tvItemDescription, tvItemId, tvItemTax, tvMore, tvName,
          tvStockStatus);
    }
    // The resource name is looked up only on failure, so getResourceName stays out of the success
    // path; the NullPointerException matches the null that findViewById returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
