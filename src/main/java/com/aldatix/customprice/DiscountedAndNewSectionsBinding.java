/*
 * Binds an already inflated section view for discounted items, new items and pre-order campaigns.
 * bind checks, in a fixed order, that ten child views exist and then wraps the root, which must be
 * a LinearLayout. Only the three see-all text views are kept as fields for callers. If any lookup
 * comes back empty, bind throws with the resource name of the first missing view instead of
 * returning a partial binding.
 */
package com.aldatix.customprice;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.baktat.blgstuttgart.R;
import com.aldatix.shared.views.ScrollDisabledRecyclerView;
import com.aldatix.shared.views.TranslatableTextView;

public final class DiscountedAndNewSectionsBinding {
  @NonNull
  public final TranslatableTextView tvSeeAllDiscountedItems;

  @NonNull
  public final TranslatableTextView tvSeeAllNewItems;

  @NonNull
  public final TranslatableTextView tvSeeAllPreOrderCampaign;

  private DiscountedAndNewSectionsBinding(@NonNull LinearLayout root,
      @NonNull LinearLayout layoutDiscountedItems, @NonNull LinearLayout layoutNewItems,
      @NonNull LinearLayout layoutPreOrderCampaigns, @NonNull TranslatableTextView message,
      @NonNull RecyclerView rvDiscountedItems, @NonNull RecyclerView rvNewItems,
      @NonNull ScrollDisabledRecyclerView rvPreOrderCampaignHeaders,
      @NonNull TranslatableTextView tvSeeAllDiscountedItems,
      @NonNull TranslatableTextView tvSeeAllNewItems,
      @NonNull TranslatableTextView tvSeeAllPreOrderCampaign) {
    this.tvSeeAllDiscountedItems = tvSeeAllDiscountedItems;
    this.tvSeeAllNewItems = tvSeeAllNewItems;
    this.tvSeeAllPreOrderCampaign = tvSeeAllPreOrderCampaign;
  }

  /**
   * Lookups run top to bottom and stop at the first null, so if both layoutNewItems and message
   * are absent, the error names only layoutNewItems.
   */
  @NonNull
  public static DiscountedAndNewSectionsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // break missingId leaves the block without reaching the return and lands on the throw below,
    // with id set to the lookup that failed.
    missingId: {
      id = R.id.layoutDiscountedItems;
      LinearLayout layoutDiscountedItems = rootView.findViewById(id);
      if (layoutDiscountedItems == null) {
        break missingId;
      }

      id = R.id.layoutNewItems;
      LinearLayout layoutNewItems = rootView.findViewById(id);
      if (layoutNewItems == null) {
        break missingId;
      }

      id = R.id.layoutPreOrderCampaigns;
      LinearLayout layoutPreOrderCampaigns = rootView.findViewById(id);
      if (layoutPreOrderCampaigns == null) {
        break missingId;
      }

      id = R.id.message;
      TranslatableTextView message = rootView.findViewById(id);
      if (message == null) {
        break missingId;
      }

      id = R.id.rvDiscountedItems;
      RecyclerView rvDiscountedItems = rootView.findViewById(id);
      if (rvDiscountedItems == null) {
        break missingId;
      }

      id = R.id.rvNewItems;
      RecyclerView rvNewItems = rootView.findViewById(id);
      if (rvNewItems == null) {
        break missingId;
      }

      id = R.id.rvPreOrderCampaignHeaders;
      // findViewById is generic, so if a plain RecyclerView sits under this id, the assignment to
      // ScrollDisabledRecyclerView throws ClassCastException instead of taking the missing-view
      // path.
      ScrollDisabledRecyclerView rvPreOrderCampaignHeaders = rootView.findViewById(id);
      if (rvPreOrderCampaignHeaders == null) {
        break missingId;
      }

      id = R.id.tvSeeAllDiscountedItems;
      TranslatableTextView tvSeeAllDiscountedItems = rootView.findViewById(id);
      if (tvSeeAllDiscountedItems == null) {
        break missingId;
      }

      id = R.id.tvSeeAllNewItems;
      TranslatableTextView tvSeeAllNewItems = rootView.findViewById(id);
      if (tvSeeAllNewItems == null) {
        break missingId;
      }

      id = R.id.tvSeeAllPreOrderCampaign;
      TranslatableTextView tvSeeAllPreOrderCampaign = rootView.findViewById(id);
      if (tvSeeAllPreOrderCampaign == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all ten lookups succeed, so a wrong root type
      // surfaces only when every child was found.
      return new DiscountedAndNewSectionsBinding((LinearLayout) rootView, layoutDiscountedItems,
          layoutNewItems, layoutPreOrderCampaigns, message, rvDiscountedItems, rvNewItems,
          rvPreOrderCampaignHeaders, tvSeeAllDiscountedItems, tvSeeAllNewItems,
          tvSeeAllPreOrderCampaign);
    }
    // getResourceName turns the int id back into package:type/entry text for the message, and it
    // throws Resources.NotFoundException if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
