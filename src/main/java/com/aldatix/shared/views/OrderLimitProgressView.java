/*
 * A horizontal progress bar whose fill is the layout weight of an indicator view inside a
 * LinearLayout. setProgress either sets that weight directly or animates it over 600 ms through
 * WeightHolder, and keeps the clamped value in progress. setProgressToCompleted either turns the
 * maximum label green with a scale-in animation or sets it back to white.
 */
package com.aldatix.shared.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baktat.blgstuttgart.R;

public class OrderLimitProgressView extends RelativeLayout
{
	public RelativeLayout progressIndicatorView;
	public LinearLayout   progressBackgroundView;
	public TextView       currentValueLabel;
	public TextView       maximumValueLabel;
	/**
	 * The last value passed to setProgress, clamped to the range 0.0001..1.
	 */
	public float          progress;

	private WeightHolder weightHolder;

	public OrderLimitProgressView(Context context)
	{
		super(context);
		initViews(context);
	}

	private void initViews(Context context)
	{
		RelativeLayout.inflate(context, R.layout.view_order_limit_progress, this);

		maximumValueLabel = findViewById(R.id.maximumValueLabel);
		progressBackgroundView = findViewById(R.id.progressBackgroundView);
		progressIndicatorView = findViewById(R.id.progressIndicatorView);
		currentValueLabel = findViewById(R.id.currentValueLabel);
		// Throws if the layout does not place the indicator directly inside a LinearLayout, since
		// its weight is what moves.
		weightHolder = new WeightHolder(progressIndicatorView);
		setClipChildren(true);
		progressBackgroundView.setClipChildren(true);
	}

	public void setProgress(double progress, boolean animate)
	{
		this.progress = (float) Math.min(Math.max(progress, 0.0001), 1.0);

		// Only the upper bound applies to the weight: 1.4 becomes weight 1, while 0.5 stays 0.5.
		progress = Math.min(progress, 1);

		if (animate)
		{
			// Animates through WeightHolder.setWeight, which calls requestLayout. The non-animated
			// path below changes the params directly and requests a layout itself.
			ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(weightHolder, "weight", weightHolder.getWeight(), (float) progress);
			// The animation starts from the indicator's current weight rather than from zero.
			objectAnimator.setDuration(600);
			objectAnimator.start();
		}
		else
		{
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) progressIndicatorView.getLayoutParams();
			layoutParams.weight = (float) progress;
			progressIndicatorView.requestLayout();
		}
	}

	public void setProgressToCompleted(boolean isCompleted)
	{
		if (isCompleted)
		{
			maximumValueLabel.setTextColor(Color.GREEN);
			(ObjectAnimator.ofFloat(maximumValueLabel, "scaleX", 0, 1))
				.setDuration(600)
				.start();
			(ObjectAnimator.ofFloat(maximumValueLabel, "scaleY", 0, 1))
				.setDuration(600)
				.start();
		}
		else
		{
			// Only the colour is reset; the scale stays at its final value of 1.
			maximumValueLabel.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Exposes the indicator's layout weight as a float property named "weight" for ObjectAnimator.
	 */
	private class WeightHolder
	{
		private View view;

		public WeightHolder(View view)
		{
			if (!(view.getLayoutParams() instanceof LinearLayout.LayoutParams))
			{
				throw new IllegalArgumentException("The view should have LinearLayout as parent");
			}

			this.view = view;
		}

		public float getWeight()
		{
			return ((LinearLayout.LayoutParams) view.getLayoutParams()).weight;
		}

		// Setter used by the "weight" property animation
		public void setWeight(float weight)
		{
			((LinearLayout.LayoutParams) view.getLayoutParams()).weight = weight;
			view.requestLayout();
		}
	}
}
