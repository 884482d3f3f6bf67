/*
 * A multi-line scrollable comment field, showing at most eight lines at a time and preloaded with
 * the comment of the current sales header. It also captures hardware barcode scans: digits from a
 * physical device are buffered, and Enter looks the code up in CrossReference. A match opens the
 * item details screen for that item and unit of measure; otherwise a toast is shown. The keyboard
 * is hidden whenever the view or its window stops being visible.
 */
package com.aldatix.shared.views;

import android.content.Context;
import android.content.Intent;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Scroller;

import androidx.appcompat.widget.AppCompatEditText;

import com.aldatix.EdafApplication;
import com.aldatix.item.activity.ItemDetailsActivity;
import com.aldatix.item.activity.NewItemDetailActivity;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.DialogManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.CrossReference;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.utils.KeyboardUtils;

import io.realm.Realm;

public class EditComment extends AppCompatEditText
{
	/**
	 * Digits collected from the scanner since the last Enter.
	 */
	String barcode = "";

	public EditComment(Context context, AttributeSet attrs)
	{
		super(context, attrs);


		initView(context);
	}

	void initView(Context context)
	{
		this.setScroller(new Scroller(context));
		this.setMaxLines(8);
		this.setVerticalScrollBarEnabled(true);
		this.setMovementMethod(new ScrollingMovementMethod());

		try
		{
			// Any exception while reading the header's comment leaves the field empty.
			setText(BasketManager.getSalesHeader().realmGet$comment());
		}
		catch (Exception exception)
		{
			setText("");
		}
	}

	public void hideKeyboard()
	{
		if (!isInEditMode())
			KeyboardUtils.hideKeyboardFor(getContext(), this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean result = false;

		// Uses the same filter as EdafEditText: virtual-keyboard events and any keys other than
		// 0-9 and Enter reach the normal editor. Unlike EdafEditText, this capture has no switch
		// to turn it off.
		if (!String.valueOf(event.getDeviceId()).equalsIgnoreCase("-1") && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
																			|| (event.getKeyCode() >= KeyEvent.KEYCODE_0
																				&& event.getKeyCode() <= KeyEvent.KEYCODE_9)))
		{
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			{
				if (event.getAction() == KeyEvent.ACTION_UP)
				{
					Realm realm = EdafApplication.getRealm();

					CrossReference crossReference = realm.where(CrossReference.class)
						.equalTo("barcode", barcode)
						.findFirst();
					if (crossReference != null)
					{
						Intent intent;
						// The newDesignEnabled setting decides which detail screen opens; both
						// screens get the same two extras.
						if (AppUtils.getAppSetting().newDesignEnabled)
						{
							intent = new Intent(getContext(), NewItemDetailActivity.class);
						}
						else
						{
							intent = new Intent(getContext(), ItemDetailsActivity.class);
						}

						intent.putExtra("selectedItemId", crossReference.itemId);
						intent.putExtra("unitOfMeasureCode", crossReference.unitOfMeasureCode);
						getContext().startActivity(intent);
					}
					else
					{
						DialogManager.showToast(TranslationManager.translate("CouldNotFindItemWithBarcode")+": " + barcode);
					}
					// The Realm is closed and the buffer cleared whether or not the barcode
					// matched, so a failed scan does not become the prefix of the next one.
					realm.close();
					barcode = "";
				}
			}
			else if (event.getAction() == KeyEvent.ACTION_UP)
			{
				char pressedKey = (char) event.getUnicodeChar();
				barcode += pressedKey;
			}

			result = true;
		}
		else result = super.dispatchKeyEvent(event);

		return result;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);

		if (visibility != View.VISIBLE)
			hideKeyboard();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);

		if (visibility != View.VISIBLE)
			hideKeyboard();
	}
}
