/*
 * An AppCompatEditText with only the two-argument constructor that layout inflation uses, so it
 * behaves just like its base.
 */
package com.aldatix.shared.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Quantity field of the item card.
 */
public class mEditTextItemDetail extends AppCompatEditText {
    public mEditTextItemDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
