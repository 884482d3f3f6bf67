/*
 * Lets one callback follow edits in several EditTexts. Registering attaches a watcher that, after
 * each change, passes the edited view and its text to whatever callback is set at that moment.
 * Watchers are stored by view id so that unregistering can find and detach the same watcher.
 */
package com.aldatix.shared.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.util.HashMap

class MultiTextWatcher {
    var callback: TextChangeCallback? = null
    /**
     * The key is the view id, so two views sharing an id also share one entry. Registering the
     * second view overwrites the first view's watcher here, and that watcher can then no longer be
     * unregistered.
     */
    private val editTextWatchers = HashMap<Int, TextWatcher>()

    fun registerEditText(editText: EditText) {
        val textWatcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) { }

            override fun afterTextChanged(editable: Editable?) {
                // The callback is read at each edit, so while it is null, edits are dropped.
                editable?.let { callback?.onTextEdited(editText, it) }
            }
        }

        editText.addTextChangedListener(textWatcher)
        editTextWatchers[editText.id] = textWatcher
    }

    fun unregisterEditText(editText: EditText) {
        val textWatcher = editTextWatchers.remove(editText.id)
        if (textWatcher != null) {
            // The entry is taken out of the map, so the watcher is no longer referenced here.
            editText.removeTextChangedListener(textWatcher)
        }
    }

    fun interface TextChangeCallback {
        fun onTextEdited(editText: EditText, editable: Editable)
    }
}
