/*
 * On every touch it asks KeyboardUtils to show the soft keyboard, returning false so normal touch
 * handling continues.
 */
package com.aldatix.basket.activity

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.aldatix.shared.utils.KeyboardUtils

internal class KeyboardShowTouchListener(private val editText: EditText) : View.OnTouchListener {
     override fun onTouch(view: View, event: MotionEvent): Boolean {
        KeyboardUtils.showSoftInputDelayed(view.context, editText)
        return false
    }
}
