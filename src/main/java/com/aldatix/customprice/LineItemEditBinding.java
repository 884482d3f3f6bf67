/*
 * Gives typed access to the views of a line item editing row. These are the delete and update
 * buttons, the count editor with its increase and decrease images, and three custom price inputs
 * for base, percentage and selected unit price. They also include a line note, campaign price and
 * tag texts, and several grouping layouts. bind casts the root to RelativeLayout first, then looks
 * up twenty-one ids in order and throws with the resource name of the first missing one; on
 * success it hands every view to the private constructor. Twenty of the found views become public
 * final fields; layoutChangeCount must exist for bind to succeed but has no field.
 */
package com.aldatix.customprice;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.baktat.blgstuttgart.R;
import com.aldatix.shared.views.TranslatableTextView;

public final class LineItemEditBinding {
  @NonNull
  public final AppCompatButton btnDelete;

  @NonNull
  public final AppCompatButton btnUpdate;

  /**
   * AppCompatEditText for the item count, next to imgDecrease and imgIncrease; the binding holds
   * no listeners or values, so keeping the count text and the image taps in step is left to
   * callers.
   */
  @NonNull
  public final AppCompatEditText edtCount;

  /**
   * The three custom price inputs are typed as plain EditText, so any EditText subclass in the
   * layout passes the lookup cast.
   */
  @NonNull
  public final EditText edtDbCustomPriceBase;

  @NonNull
  public final EditText edtDbPercentage;

  @NonNull
  public final EditText edtDbSelectedUnitCustomPrice;

  @NonNull
  public final EditText edtLineNote;

  @NonNull
  public final ImageView imgDecrease;

  @NonNull
  public final ImageView imgIncrease;

  @NonNull
  public final LinearLayout layoutLineDetail;

  @NonNull
  public final LinearLayout layoutPrice;

  /**
   * The sections binding also uses the id name message, but findViewById searches only inside this
   * root, so the two lookups do not collide.
   */
  @NonNull
  public final TranslatableTextView message;

  @NonNull
  public final LinearLayout noteView;

  @NonNull
  public final LinearLayout panelCustomPricePanel;

  @NonNull
  public final TranslatableTextView tvCampaignTag;

  @NonNull
  public final AppCompatTextView tvDbCustomPriceBaseUnitOfMeasureTitle;

  @NonNull
  public final AppCompatTextView tvDbSelectedPriceTitle;

  @NonNull
  public final AppCompatTextView tvPriceForCampaign;

  @NonNull
  public final AppCompatTextView tvUnitOfMeasureCode;

  @NonNull
  public final AppCompatTextView tvUnitPriceForCampaign;

  /**
   * Takes the root twice, as rootView and as rootLayout, and bind fills both from the same cast;
   * the other arguments follow the lookup order.
   */
  private LineItemEditBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout rootLayout,
      @NonNull AppCompatButton btnDelete,
      @NonNull AppCompatButton btnUpdate, @NonNull AppCompatEditText edtCount,
      @NonNull EditText edtDbCustomPriceBase, @NonNull EditText edtDbPercentage,
      @NonNull EditText edtDbSelectedUnitCustomPrice, @NonNull EditText edtLineNote,
      @NonNull ImageView imgDecrease, @NonNull ImageView imgIncrease,
      @NonNull LinearLayout layoutChangeCount, @NonNull LinearLayout layoutLineDetail,
      @NonNull LinearLayout layoutPrice, @NonNull TranslatableTextView message,
      @NonNull LinearLayout noteView, @NonNull LinearLayout panelCustomPricePanel,
      @NonNull TranslatableTextView tvCampaignTag,
      @NonNull AppCompatTextView tvDbCustomPriceBaseUnitOfMeasureTitle,
      @NonNull AppCompatTextView tvDbSelectedPriceTitle,
      @NonNull AppCompatTextView tvPriceForCampaign, @NonNull AppCompatTextView tvUnitOfMeasureCode,
      @NonNull AppCompatTextView tvUnitPriceForCampaign) {
    this.btnDelete = btnDelete;
    this.btnUpdate = btnUpdate;
    this.edtCount = edtCount;
    this.edtDbCustomPriceBase = edtDbCustomPriceBase;
    this.edtDbPercentage = edtDbPercentage;
    this.edtDbSelectedUnitCustomPrice = edtDbSelectedUnitCustomPrice;
    this.edtLineNote = edtLineNote;
    this.imgDecrease = imgDecrease;
    this.imgIncrease = imgIncrease;
    this.layoutLineDetail = layoutLineDetail;
    this.layoutPrice = layoutPrice;
    this.message = message;
    this.noteView = noteView;
    this.panelCustomPricePanel = panelCustomPricePanel;
    this.tvCampaignTag = tvCampaignTag;
    this.tvDbCustomPriceBaseUnitOfMeasureTitle = tvDbCustomPriceBaseUnitOfMeasureTitle;
    this.tvDbSelectedPriceTitle = tvDbSelectedPriceTitle;
    this.tvPriceForCampaign = tvPriceForCampaign;
    this.tvUnitOfMeasureCode = tvUnitOfMeasureCode;
    this.tvUnitPriceForCampaign = tvUnitPriceForCampaign;
  }

  /**
   * Precondition: rootView is a RelativeLayout that holds all twenty-one ids in its own subtree.
   */
  @NonNull
  public static LineItemEditBinding bind(@NonNull View rootView) {
    // Unlike the other bindings, this cast runs before any findViewById, so a root of the wrong
    // type throws ClassCastException even when child views are also missing.
    RelativeLayout rootLayout = (RelativeLayout) rootView;
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Lookups run in a fixed order and the first null ends the block; if edtLineNote and noteView
    // are both absent, id is R.id.edtLineNote when the throw runs, so only that name appears.
    missingId: {
      id = R.id.btnDelete;
      AppCompatButton btnDelete = rootView.findViewById(id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      AppCompatButton btnUpdate = rootView.findViewById(id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.edtCount;
      AppCompatEditText edtCount = rootView.findViewById(id);
      if (edtCount == null) {
        break missingId;
      }

      id = R.id.edtDbCustomPriceBase;
      EditText edtDbCustomPriceBase = rootView.findViewById(id);
      if (edtDbCustomPriceBase == null) {
        break missingId;
      }

      id = R.id.edtDbPercentage;
      EditText edtDbPercentage = rootView.findViewById(id);
      if (edtDbPercentage == null) {
        break missingId;
      }

      id = R.id.edtDbSelectedUnitCustomPrice;
      EditText edtDbSelectedUnitCustomPrice = rootView.findViewById(id);
      if (edtDbSelectedUnitCustomPrice == null) {
        break missingId;
      }

      id = R.id.edtLineNote;
      EditText edtLineNote = rootView.findViewById(id);
      if (edtLineNote == null) {
        break missingId;
      }

      id = R.id.imgDecrease;
      ImageView imgDecrease = rootView.findViewById(id);
      if (imgDecrease == null) {
        break missingId;
      }

      id = R.id.imgIncrease;
      ImageView imgIncrease = rootView.findViewById(id);
      if (imgIncrease == null) {
        break missingId;
      }

      // This view is checked like the others, so a layout without it fails bind, even though the
      // binding gives callers no field for it.
      id = R.id.layoutChangeCount;
      LinearLayout layoutChangeCount = rootView.findViewById(id);
      if (layoutChangeCount == null) {
        break missingId;
      }

      id = R.id.layoutLineDetail;
      LinearLayout layoutLineDetail = rootView.findViewById(id);
      if (layoutLineDetail == null) {
        break missingId;
      }

      id = R.id.layoutPrice;
      LinearLayout layoutPrice = rootView.findViewById(id);
      if (layoutPrice == null) {
        break missingId;
      }

      // findViewById is generic, so a view of a class other than TranslatableTextView under this
      // id throws ClassCastException at this assignment rather than taking the missing-view path.
      id = R.id.message;
      TranslatableTextView message = rootView.findViewById(id);
      if (message == null) {
        break missingId;
      }

      id = R.id.noteView;
      LinearLayout noteView = rootView.findViewById(id);
      if (noteView == null) {
        break missingId;
      }

      id = R.id.panelCustomPricePanel;
      LinearLayout panelCustomPricePanel = rootView.findViewById(id);
      if (panelCustomPricePanel == null) {
        break missingId;
      }

      id = R.id.tvCampaignTag;
      TranslatableTextView tvCampaignTag = rootView.findViewById(id);
      if (tvCampaignTag == null) {
        break missingId;
      }

      id = R.id.tvDbCustomPriceBaseUnitOfMeasureTitle;
      AppCompatTextView tvDbCustomPriceBaseUnitOfMeasureTitle = rootView.findViewById(id);
      if (tvDbCustomPriceBaseUnitOfMeasureTitle == null) {
        break missingId;
      }

      id = R.id.tvDbSelectedPriceTitle;
      AppCompatTextView tvDbSelectedPriceTitle = rootView.findViewById(id);
      if (tvDbSelectedPriceTitle == null) {
        break missingId;
      }

      id = R.id.tvPriceForCampaign;
      AppCompatTextView tvPriceForCampaign = rootView.findViewById(id);
      if (tvPriceForCampaign == null) {
        break missingId;
      }

      id = R.id.tvUnitOfMeasureCode;
      AppCompatTextView tvUnitOfMeasureCode = rootView.findViewById(id);
      if (tvUnitOfMeasureCode == null) {
        break missingId;
      }

      id = R.id.tvUnitPriceForCampaign;
      AppCompatTextView tvUnitPriceForCampaign = rootView.findViewById(id);
      if (tvUnitPriceForCampaign == null) {
        break missingId;
      }

      // rootLayout fills both root parameters, and every other argument is a view that passed the
      // null checks above.
      return new LineItemEditBinding(rootLayout, rootLayout, btnDelete, btnUpdate, edtCount,
          edtDbCustomPriceBase, edtDbPercentage, edtDbSelectedUnitCustomPrice, edtLineNote,
          imgDecrease, imgIncrease, layoutChangeCount, layoutLineDetail, layoutPrice, message,
          noteView, panelCustomPricePanel, tvCampaignTag, tvDbCustomPriceBaseUnitOfMeasureTitle,
          tvDbSelectedPriceTitle, tvPriceForCampaign, tvUnitOfMeasureCode, tvUnitPriceForCampaign);
    }
    // This is reached only via break; getResourceName renders id as package:type/entry, and the
    // message prefixes that text with Missing required view with ID:.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
