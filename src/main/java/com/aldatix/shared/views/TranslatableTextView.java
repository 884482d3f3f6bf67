/*
 * A TextView whose tag is a translation key: construction replaces the text with
 * TranslationManager's translation, and in the layout editor the tag itself is shown when the view
 * has no text.
 */
package com.aldatix.shared.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldatix.managers.TranslationManager;

public class TranslatableTextView extends androidx.appcompat.widget.AppCompatTextView
{

	public TranslatableTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);


		translate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	public void translate()
	{
		if (!isInEditMode())
		{
			// A missing tag becomes the key "null". A null or "null" translation leaves the
			// existing text in place.
			String translation = TranslationManager.translate(String.valueOf(getTag()));
			if (translation != null && !translation.contentEquals("null"))
				setText(translation);
		}
		else
		{
			if(getText() == null || getText().toString().isEmpty())
				setText(String.valueOf(getTag()));
		}
	}
}
