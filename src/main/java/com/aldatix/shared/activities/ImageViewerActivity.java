/*
 * Shows one image full screen in a zoomable view. onCreate reads the "itemVisualPath" extra and
 * asks ImageManager to load it as a bitmap into a Glide target defined here. That target puts
 * either the loaded bitmap or a placeholder drawable into the TouchImageView. The close view just
 * finishes the activity.
 */
package com.aldatix.shared.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baktat.blgstuttgart.R;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.aldatix.base.BaseActivity;
import com.aldatix.managers.ImageManager;
import com.ortiz.touchview.TouchImageView;

public class ImageViewerActivity extends BaseActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zoom_image);

		String itemVisualPath = getIntent().getStringExtra("itemVisualPath");

		TouchImageView imgItemImage = findViewById(R.id.imageView);

		CustomTarget target = new CustomTarget<Bitmap>() {
			@Override
			public void onLoadFailed(@Nullable Drawable errorDrawable) {
				super.onLoadFailed(errorDrawable);
				// On a failed load the placeholder replaces whatever the view held, so the screen
				// is not left empty.
				imgItemImage.setImageDrawable(getResources().getDrawable(R.drawable.image_placeholder));
			}

			@Override
			public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
				imgItemImage.setImageBitmap(bitmap);
			}

			@Override
			public void onLoadCleared(@Nullable Drawable placeholder) {

			}
		};

		// The target is built first because its callbacks write into imgItemImage, which they
		// capture from this method.
		ImageManager.loadBitmap(this, target, itemVisualPath);

		ImageView menuImage = findViewById(R.id.close);

		menuImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
