/*
 * Reacts to a one-unit decrease sent by DecreaseClickListener. On success it refreshes that row's
 * count text and remove button from the basket. On failure it shows the error as a toast and
 * leaves the row unchanged.
 */
package com.aldatix.item.adapter;

import com.aldatix.managers.BasketManager;
import com.aldatix.managers.BasketManagerCallback;
import com.aldatix.managers.DialogManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DecreaseCallback implements BasketManagerCallback {
    final DecreaseClickListener listener;

    DecreaseCallback(DecreaseClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(@Nullable String lineDocumentReference) {
        listener.adapter.updateBasketControls(listener.removeButton, listener.basketCountText, listener.item);
    }

    @Override
    public void onError(@NotNull BasketManager.Error error) {
        DialogManager.showToast(error.getMessage());
    }
}
