/*
 * Reads the quantity typed in the change-count dialog and, when it parses, sends it to
 * BasketManager. The ConfirmCountCallback holds this listener so it can later reach the dialog,
 * the field and the adapter. Blank or unparsable input returns quietly and leaves the dialog open.
 */
package com.aldatix.item.adapter;

import android.view.View;
import android.widget.EditText;

import com.aldatix.managers.BasketManager;
import com.aldatix.managers.DialogManager;
import com.aldatix.models.Item;

class ConfirmCountClickListener implements View.OnClickListener {
    final ItemAdapter adapter;
    final EditText countInput;
    final Item item;
    final DialogManager dialog;

    ConfirmCountClickListener(ItemAdapter adapter, EditText countInput, Item item, DialogManager dialog) {
        this.adapter = adapter;
        this.countInput = countInput;
        this.item = item;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        String strQuantity = String.valueOf(countInput.getText()).trim();

        if (strQuantity.equals("")) {
            return;
        }

        double quantity;
        try {
            // A comma decimal separator becomes a dot first, so "2,5" parses as 2.5.
            quantity = Double.parseDouble(strQuantity.replace(",", "."));
        } catch (Exception ex) {
            return;
        }

        // Sets the line to this quantity rather than adding to it, for the adapter's document.
        BasketManager.setItem(item, quantity, item.getSalesUnitOfMeasure(), null, adapter.documentReference, adapter.documentIndex, new ConfirmCountCallback(this, view, quantity));
    }
}
