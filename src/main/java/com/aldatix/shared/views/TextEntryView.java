/*
 * An inline dialog-like panel with a title, a notes field and two buttons. Each button passes
 * itself and the current notes text to its listener when one is set. The soft keyboard is
 * requested for the notes field through a posted call, and setLabels falls back to translated
 * "Cancel" and "OK" when a label is null.
 */
package com.aldatix.shared.views;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatEditText;

import com.baktat.blgstuttgart.R;
import com.aldatix.managers.TranslationManager;
import com.aldatix.shared.utils.KeyboardUtils;
import com.google.android.material.button.MaterialButton;

public class TextEntryView extends RelativeLayout
{

	MaterialButton  negativeButton;
	MaterialButton  positiveButton;
	AppCompatEditText notesEditText;
	TranslatableTextView title;

	private PositiveButtonClickListener positiveButtonClickListener;
	private NegativeButtonClickListener negativeButtonClickListener;


	public TextEntryView(Context context)
	{
		super(context);
		initViews(context);
	}

	private void initViews(Context context)
	{
		TextEntryView.inflate(context, R.layout.view_text_entry, this);

		title = findViewById(R.id.title);
		notesEditText = findViewById(R.id.notesEditText);

		positiveButton = findViewById(R.id.positiveButton);
		negativeButton = findViewById(R.id.negativeButton);

		// setLetterSpacing is available only from Lollipop on; here it sets both buttons' letter
		// spacing to zero.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			positiveButton.setLetterSpacing(0);
			negativeButton.setLetterSpacing(0);
		}

		positiveButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// A click with no listener set does nothing. The notes text is read at click time,
				// not when the panel opened.
				if (positiveButtonClickListener != null)
					positiveButtonClickListener.onClickPositiveButton(
						(MaterialButton) view,
						notesEditText.getText().toString()
					);
			}
		});

		negativeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (negativeButtonClickListener != null)
					negativeButtonClickListener.onClickNegativeButton(
						(MaterialButton) view,
						notesEditText.getText().toString()
					);
			}
		});

		// Posted so the request runs from the message queue after construction has finished.
		post(() -> KeyboardUtils.showSoftInputDelayed(context, notesEditText));
	}

	public void setLabels(String title, String negativeLabel, String positiveLabel)
	{
		this.title.setText(title);

		this.negativeButton.setText(negativeLabel == null ? TranslationManager.translate("Cancel") : negativeLabel);
		this.positiveButton.setText(positiveLabel == null ? TranslationManager.translate("OK") : positiveLabel);
	}

	public NegativeButtonClickListener getNegativeButtonClickListener()
	{
		return negativeButtonClickListener;
	}

	public PositiveButtonClickListener getPositiveButtonClickListener()
	{
		return positiveButtonClickListener;
	}

	public void setNegativeButtonClickListener(NegativeButtonClickListener negativeButtonClickListener)
	{
		this.negativeButtonClickListener = negativeButtonClickListener;
	}

	public void setPositiveButtonClickListener(PositiveButtonClickListener positiveButtonClickListener)
	{
		this.positiveButtonClickListener = positiveButtonClickListener;
	}

	/**
	 * Null becomes an empty field rather than being passed to setText.
	 */
	public void setText(String text)
	{
		if (text == null)
			text = "";
		notesEditText.setText(text);
	}

	/**
	 * Plain RelativeLayout params under this class's name; it adds no fields.
	 */
	public static class TextEntryLayoutParams extends RelativeLayout.LayoutParams
	{

		public TextEntryLayoutParams(int width, int height)
		{
			super(width, height);
		}
	}

	public interface NegativeButtonClickListener
	{
		void onClickNegativeButton(MaterialButton button, String notes);
	}

	public interface PositiveButtonClickListener
	{
		void onClickPositiveButton(MaterialButton button, String notes);
	}
}
