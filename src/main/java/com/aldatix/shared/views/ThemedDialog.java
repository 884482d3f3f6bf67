package com.aldatix.shared.views;

import android.app.AlertDialog;
import android.content.Context;

/**
 * AlertDialog in the host activity's dialog theme; back and an outside tap close it only when it
 * is cancelable.
 */
public class ThemedDialog extends AlertDialog {

    public ThemedDialog(Context context, Boolean cancelable) {
        super(context);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }
}
