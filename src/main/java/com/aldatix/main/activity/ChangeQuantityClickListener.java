/*
 * Handles the OK tap of the change-quantity dialog built in MainActivity.showChangeCountDialog. It
 * reads the typed text, turns it into a number and asks BasketManager to set the item to that
 * quantity in its sales unit. SetItemCallback then closes the dialog or reports the error.
 */
package com.aldatix.main.activity;

import android.view.View;
import android.widget.EditText;

import com.aldatix.managers.BasketManager;
import com.aldatix.managers.DialogManager;
import com.aldatix.models.Item;

class ChangeQuantityClickListener implements View.OnClickListener {
    final MainActivity activity;
    final EditText editText;
    final Item item;
    final DialogManager dialog;

    ChangeQuantityClickListener(MainActivity activity, EditText editText, Item item, DialogManager dialog) {
        this.activity = activity;
        this.editText = editText;
        this.item = item;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String quantityString = String.valueOf(editText.getText()).trim();
        // Blank input returns without a message and leaves the dialog open, so the user can keep
        // typing.
        if (quantityString.equals("")) return;

        final double quantity;
        try {
            // A decimal comma is turned into a dot first, so "2,5" parses as 2.5. Any text that
            // still fails to parse is ignored in the same way as blank input.
            quantity = Double.parseDouble(quantityString.replace(",", "."));
        } catch (Exception e) {
            return;
        }

        BasketManager.setItem(item, quantity, item.getSalesUnitOfMeasure(), null, "", 0, new SetItemCallback(this, v, quantity));
    }
}
