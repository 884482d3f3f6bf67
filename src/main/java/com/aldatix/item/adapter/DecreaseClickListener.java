/*
 * Click handler for a row's remove button. It asks BasketManager to lower the item by one sales
 * unit in the adapter's current document. It keeps the row's button and count text so
 * DecreaseCallback can refresh them afterwards.
 */
package com.aldatix.item.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.aldatix.managers.BasketManager;
import com.aldatix.models.Item;

class DecreaseClickListener implements View.OnClickListener {
    final ItemAdapter adapter;
    final Item item;
    final Button removeButton;
    final TextView basketCountText;

    DecreaseClickListener(ItemAdapter adapter, Item item, Button removeButton, TextView basketCountText) {
        this.adapter = adapter;
        this.item = item;
        this.removeButton = removeButton;
        this.basketCountText = basketCountText;
    }

    @Override
    public void onClick(View view) {
        BasketManager.decreaseItem(item, 1, item.objSalesunitOfMeasure, adapter.documentReference, adapter.documentIndex, new DecreaseCallback(this));
    }
}
