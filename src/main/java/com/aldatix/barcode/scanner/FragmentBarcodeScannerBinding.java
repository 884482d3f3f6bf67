/*
 * Wraps the barcode scanner layout's views in one object so callers reach them as typed fields
 * instead of repeated lookups. Callers get an instance from inflate, which inflates the scanner
 * layout and hands the result to bind, or they call bind directly on a view they already have.
 * bind finds each required child by ID and either builds the binding or throws, naming the first
 * ID it could not find.
 */
package com.aldatix.barcode.scanner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.aldatix.ViewIds;
import com.baktat.blgstuttgart.R;
import com.aldatix.libraries.core.barcode.camera.common.CameraSourcePreview;
import com.aldatix.libraries.core.barcode.camera.common.GraphicOverlay;
import com.aldatix.libraries.core.barcode.camera.common.OverlayTintView;

public final class FragmentBarcodeScannerBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView flashToggleView;

  @NonNull
  public final GraphicOverlay graphicOverlay;

  @NonNull
  public final OverlayTintView overlayTintView;

  @NonNull
  public final CameraSourcePreview preview;

  /**
   * Private, so instances come only from bind, after every required view has been found non-null.
   */
  private FragmentBarcodeScannerBinding(@NonNull LinearLayout rootView,
      @NonNull ConstraintLayout container, @NonNull AppCompatImageView flashToggleView,
      @NonNull GraphicOverlay graphicOverlay, @NonNull OverlayTintView overlayTintView,
      @NonNull CameraSourcePreview cameraSourcePreview) {
    this.rootView = rootView;
    this.flashToggleView = flashToggleView;
    this.graphicOverlay = graphicOverlay;
    this.overlayTintView = overlayTintView;
    this.preview = cameraSourcePreview;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBarcodeScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false and adds the view itself, so bind always gets the layout's
    // own root rather than the parent; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_barcode_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBarcodeScannerBinding bind(@NonNull View rootView) {
    // id holds the ID of the lookup in progress, so after any break it names the missing view.
    int id;
    // Each null lookup breaks out of this labeled block to the throw below; the return inside it
    // runs only when every lookup succeeds.
    missingId: {
      id = ViewIds.container;
      ConstraintLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = ViewIds.flashToggleView;
      AppCompatImageView flashToggleView = rootView.findViewById(id);
      if (flashToggleView == null) {
        break missingId;
      }

      id = ViewIds.graphicOverlay;
      GraphicOverlay graphicOverlay = rootView.findViewById(id);
      if (graphicOverlay == null) {
        break missingId;
      }

      id = ViewIds.overlayTintView;
      OverlayTintView overlayTintView = rootView.findViewById(id);
      if (overlayTintView == null) {
        break missingId;
      }

      id = ViewIds.preview;
      CameraSourcePreview cameraSourcePreview = rootView.findViewById(id);
      if (cameraSourcePreview == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new FragmentBarcodeScannerBinding((LinearLayout) rootView, container, flashToggleView,
          graphicOverlay, overlayTintView, cameraSourcePreview);
    }
    // getResourceName turns the numeric ID into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
