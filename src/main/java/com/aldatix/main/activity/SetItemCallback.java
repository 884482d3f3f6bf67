/*
 * Receives the result of the basket update started by ChangeQuantityClickListener and acts on the
 * dialog that listener holds.
 */
package com.aldatix.main.activity;

import android.view.View;

import com.aldatix.managers.BasketManager;
import com.aldatix.managers.BasketManagerCallback;
import com.aldatix.managers.DialogManager;
import com.aldatix.shared.utils.KeyboardUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SetItemCallback implements BasketManagerCallback {
    final ChangeQuantityClickListener listener;
    final View view;
    final double quantity;

    SetItemCallback(ChangeQuantityClickListener listener, View view, double quantity) {
        this.listener = listener;
        this.view = view;
        this.quantity = quantity;
    }

    @Override
    public void onSuccess(@Nullable String message) {
        // The keyboard is hidden before the dialog closes, because the dialog was opened with the
        // keyboard shown.
        KeyboardUtils.hideKeyboardFor(view.getContext(), listener.editText);
        listener.dialog.dismissDialog();
    }

    @Override
    public void onError(@NotNull BasketManager.Error error) {
        // Any other error shows a toast and leaves the dialog open for correction. An under-cost
        // error closes it and opens the under-cost reason dialog with the item, its sales unit,
        // the entered quantity and that unit's price.
        if (error.getCode() != BasketManager.Error.ErrorCode.UNDERCOSTREASONREQUIRED) {
            DialogManager.showToast(error.getMessage());
        } else {
            listener.dialog.dismissDialog();
            listener.activity.showUnderCostReasonDialog(null, listener.item, listener.item.getSalesUnitOfMeasure(), quantity, listener.item.getSalesUnitOfMeasure().realmGet$price(), false, "");
        }
    }
}
