package com.aldatix.item.adapter;

import com.aldatix.main.activity.MainActivity;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.BasketManagerCallback;
import com.aldatix.managers.DialogManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles the result of a one-unit increase from an item row.
 */
class IncreaseCallback implements BasketManagerCallback {
    final IncreaseClickListener listener;

    IncreaseCallback(IncreaseClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(@Nullable String lineDocumentReference) {
        // The first success after creation or after an error only sets the flag. The animation
        // runs from the next success on; the row is refreshed every time.
        if (listener.adapter.addedOnce) {
            MainActivity.flyImageToBasket(listener.adapter.context, listener.visualImage, "");
        }
        listener.adapter.updateBasketControls(listener.removeButton, listener.basketCountText, listener.item);
        listener.adapter.addedOnce = true;
    }

    @Override
    public void onError(@NotNull BasketManager.Error error) {
        // A missing under-cost reason opens the reason dialog with the basket quantity plus the
        // refused unit and the sales unit price. Any other error shows a toast.
        if (error.getCode() != BasketManager.Error.ErrorCode.UNDERCOSTREASONREQUIRED) {
            DialogManager.showToast(error.getMessage());
        } else {
            double currentQuantity = BasketManager.getBasketQuantityOfItem(listener.item, listener.item.objSalesunitOfMeasure, listener.adapter.documentReference, listener.adapter.documentIndex, -1);
            listener.adapter.showUndercostReasonDialog(listener.item, listener.item.getSalesUnitOfMeasure(), currentQuantity + 1, listener.item.getSalesUnitOfMeasure().realmGet$price(), false);
        }
        // Every error clears the flag, so the next success will not animate.
        listener.adapter.addedOnce = false;
    }
}
