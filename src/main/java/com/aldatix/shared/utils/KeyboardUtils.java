/*
 * Static helpers for the soft keyboard and for quantity fields. They show or hide the keyboard
 * through the system InputMethodManager. They also set an EditText's numeric input type from two
 * app settings: decimal quantities and negative quantities.
 */
package com.aldatix.shared.utils;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {

	public static void showSoftInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT marks the request as not made explicitly by the user.
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		//Find the currently focused view, so we can grab the correct window token from it.
		View view = activity.getCurrentFocus();
		//If no view currently has focus, create a new one, just so we can grab a window token from it
		if (view == null) view = new View(activity);

		// Any view in the window gives a usable token; flag 0 hides the keyboard regardless of how
		// it was shown.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void hideKeyboardFor(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the given field's token, so it acts only on the window that field is attached to.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public static void setQuantityInputType(EditText txtAmount) {
		// Decimal quantities add the decimal flag and negative quantities add the signed flag.
		// With both on the field takes "-1.5"; with both off it takes only digits like "15".
		if(AppUtils.getAppSetting().doubleQuantitiesAllowed) {
			if(AppUtils.getAppSetting().getNegativeQuantitiesAllowed())
				txtAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			else
				txtAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		} else {
			if(AppUtils.getAppSetting().getNegativeQuantitiesAllowed())
				txtAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
			else
				txtAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
	}

	public static void showSoftInputDelayed(Context context, View view) {
		showSoftInputAfter(context,view,100);
	}

	private static void showSoftInputAfter(Context context, View view, int delay) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
}
