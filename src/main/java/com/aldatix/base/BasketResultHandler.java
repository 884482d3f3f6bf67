/*
 * Reports a BasketManager call back to the BaseActivity that started it. Success dismisses the
 * activity's dialog and finishes it, ignoring the order id; an error only shows its message as a
 * toast.
 */
package com.aldatix.base;

import com.aldatix.managers.BasketManager;
import com.aldatix.managers.BasketManagerCallback;
import com.aldatix.managers.DialogManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class BasketResultHandler implements BasketManagerCallback {

    final BaseActivity activity;

    BasketResultHandler(BaseActivity activity) {

        this.activity = activity;

    }

    @Override
    public void onSuccess(@Nullable String orderId) {
        activity.dialogManager.dismissDialog();
        activity.finish();
    }

    @Override
    public void onError(@NotNull BasketManager.Error error) {
        DialogManager.showToast(error.getMessage());

    }
}
