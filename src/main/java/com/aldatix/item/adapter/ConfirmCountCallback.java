/*
 * Handles the result of the set-quantity request that ConfirmCountClickListener sends from the
 * change-count dialog. On success it hides the keyboard for the count field and closes that
 * dialog. An under-cost refusal replaces that dialog with the adapter's reason dialog. Any other
 * error only shows a toast and leaves the dialog open for a retry.
 */
package com.aldatix.item.adapter;

import android.view.View;

import com.aldatix.managers.BasketManager;
import com.aldatix.managers.BasketManagerCallback;
import com.aldatix.managers.DialogManager;
import com.aldatix.shared.utils.KeyboardUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ConfirmCountCallback implements BasketManagerCallback {
    final ConfirmCountClickListener listener;
    final View view;
    final double quantity;

    ConfirmCountCallback(ConfirmCountClickListener listener, View view, double quantity) {
        this.listener = listener;
        this.view = view;
        this.quantity = quantity;
    }

    @Override
    public void onSuccess(@Nullable String lineDocumentReference) {
        KeyboardUtils.hideKeyboardFor(view.getContext(), listener.countInput);
        listener.dialog.dismissDialog();
    }

    @Override
    public void onError(@NotNull BasketManager.Error error) {
        if (error.getCode() != BasketManager.Error.ErrorCode.UNDERCOSTREASONREQUIRED) {
            DialogManager.showToast(error.getMessage());
        } else {
            listener.dialog.dismissDialog();
            // The typed quantity goes on as the target total, because the reason dialog also sets
            // the line rather than adding to it.
            listener.adapter.showUndercostReasonDialog(listener.item, listener.item.getSalesUnitOfMeasure(), quantity, listener.item.getSalesUnitOfMeasure().realmGet$price(), false);
        }
    }
}
