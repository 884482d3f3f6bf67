/*
 * An EditText that also works as a keyboard-wedge barcode reader. While catchKeyEvents is on,
 * digit and Enter key events from a physical device are consumed, and the digits are collected in
 * keyBuffer. Enter passes the buffer to the optional BarcodeListener and to BarcodeHandler, then
 * clears it. Hint and text can come from translation tags, set either as XML attributes or through
 * the setters. The soft keyboard is shown whenever the window becomes visible and hidden
 * otherwise.
 */
package com.aldatix.shared.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.baktat.blgstuttgart.R;
import com.aldatix.managers.TranslationManager;
import com.aldatix.shared.utils.BarcodeHandler;
import com.aldatix.shared.utils.KeyboardUtils;

public class EdafEditText extends AppCompatEditText
{
	/**
	 * Digits received since the last Enter; it is reset to empty after each scan.
	 */
	String        keyBuffer;
	private       BarcodeListener listener;
	private       boolean         catchKeyEvents = true;
	private       String hintTranslationTag;
	private       String textTranslationTag;

	public EdafEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		keyBuffer = "";
		readAttributes(attrs);
	}

	private void readAttributes(@Nullable AttributeSet attrs)
	{
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.EdafEditText);

		// Attribute indexes follow the order in R.styleable.EdafEditText; index 2 is not read.
		catchKeyEvents = ta.getBoolean(0, true);
		setHintTranslationTag(ta.getString(1));
		setTextTranslationTag(ta.getString(3));
		ta.recycle();
	}

	public void hideKeyboard()
	{
		if (!isInEditMode())
			KeyboardUtils.hideKeyboardFor(getContext(), this);
	}

	public void showKeyboard()
	{
		requestFocus();
		selectAll();
		if (!isInEditMode())
			KeyboardUtils.showSoftInputDelayed(getContext(), this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean result = false;

		if (!catchKeyEvents) {return super.dispatchKeyEvent(event);}

		// Device id -1 is KeyCharacterMap.VIRTUAL_KEYBOARD, so soft-keyboard events pass through
		// to super. Only hardware keys 0-9 and Enter are intercepted, and both their down and up
		// events are consumed, so these keys never change the field's own text.
		if (!String.valueOf(event.getDeviceId()).equalsIgnoreCase("-1") && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
																			|| (event.getKeyCode() >= KeyEvent.KEYCODE_0
																				&& event.getKeyCode() <= KeyEvent.KEYCODE_9)))
		{
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			{
				if (event.getAction() == KeyEvent.ACTION_UP)
				{
					// The listener gets the code first, and then BarcodeHandler handles the same
					// code. An Enter with nothing buffered still passes an empty string.
					if (listener != null)
						listener.onBarcodeScanned(keyBuffer);
					BarcodeHandler.handleBarcode(getContext(), keyBuffer);
					keyBuffer = "";
				}
			}
			else if (event.getAction() == KeyEvent.ACTION_UP)
			{
				// Only key-up adds a character, so each press counts once. KEYCODE_0..9 map to
				// '0'..'9', so a scan of 4, 0, 1, Enter yields "401".
				char pressedKey = (char) event.getUnicodeChar();
				keyBuffer += pressedKey;
			}

			result = true;
		}
		else
		{
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}

	public String getHintTranslationTag()
	{
		return hintTranslationTag;
	}

	public BarcodeListener getListener()
	{
		return listener;
	}

	public String getTextTranslationTag()
	{
		return textTranslationTag;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
		// Showing the keyboard also focuses the field and selects all its text, so the next input
		// replaces that text.
		if(visibility == View.VISIBLE)
			showKeyboard();
		else hideKeyboard();
	}

	public void setHintTranslationTag(String hintTranslationTag)
	{
		this.hintTranslationTag = hintTranslationTag;
		// A null tag leaves the current hint; any other tag replaces the hint with its
		// translation, and setTextTranslationTag does the same for the text.
		if (hintTranslationTag != null)
			setHint(TranslationManager.translate(hintTranslationTag));
	}

	public void setListener(BarcodeListener listener)
	{
		this.listener = listener;
	}

	public void setShouldCatchKeyEvents(boolean catchKeyEvents)
	{
		this.catchKeyEvents = catchKeyEvents;
	}

	public void setTextTranslationTag(String textTranslationTag)
	{
		this.textTranslationTag = textTranslationTag;

		if (textTranslationTag != null)
			setText(TranslationManager.translate(textTranslationTag));
	}

	public interface BarcodeListener
	{
		public void onBarcodeScanned(String barcode);
	}
}
