/*
 * Click handler for a row's plus button. It asks BasketManager to add one sales unit of the item
 * to the adapter's current document. It keeps the row's image, remove button and count text so
 * IncreaseCallback can fly the image to the basket and refresh the row.
 */
package com.aldatix.item.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldatix.managers.BasketManager;
import com.aldatix.models.Item;

class IncreaseClickListener implements View.OnClickListener {
    final ItemAdapter adapter;
    final Item item;
    final ImageView visualImage;
    final Button removeButton;
    final TextView basketCountText;

    IncreaseClickListener(ItemAdapter adapter, Item item, ImageView visualImage, Button removeButton, TextView basketCountText) {
        this.adapter = adapter;
        this.item = item;
        this.visualImage = visualImage;
        this.removeButton = removeButton;
        this.basketCountText = basketCountText;
    }

    @Override
    public void onClick(View view) {
        BasketManager.increaseItem(item, 1, item.getSalesUnitOfMeasure(), null, adapter.documentReference, adapter.documentIndex, new IncreaseCallback(this));
    }
}
