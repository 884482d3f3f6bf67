/*
 * On every touch, shows the soft keyboard for the given EditText after a delay.
 */
package com.aldatix.item.activity

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.aldatix.shared.utils.KeyboardUtils

class EditTextTouchListener(private val editText: EditText): View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        KeyboardUtils.showSoftInputDelayed(v.context, editText)
        // Returning false leaves the event unconsumed, so normal focus and cursor handling still
        // run.
        return false
    }
}
