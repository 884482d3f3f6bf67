/*
 * Shows dialogs and toasts for one Activity, keeping at most one dialog in currentDialog. Every
 * show path calls dismissDialog first, which hides the soft keyboard and closes the previous
 * dialog. It then builds a ThemedDialog around the given view, shows it and makes its window
 * background transparent. The message, error, progress and confirm helpers inflate a layout,
 * translate labels through TranslationManager and route through showView or showDialog. Their
 * button handlers dismiss the dialog before calling the caller's listener. showToast is static and
 * separate: it keeps a single toast on the application object, so a new toast cancels the previous
 * one.
 */
package com.aldatix.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.baktat.blgstuttgart.R;
import com.aldatix.EdafApplication;
import com.aldatix.shared.views.TextEntryView;
import com.aldatix.shared.views.ThemedDialog;
import com.google.android.material.button.MaterialButton;

public class DialogManager {
    /**
     * Cast to Activity on every show path, so it must be an Activity or showing a dialog throws
     * ClassCastException.
     */
    private Context context;
    /**
     * The one dialog this manager can later dismiss; each show replaces it after dismissing the
     * old one.
     */
    private AlertDialog currentDialog;

    /**
     * Reassigned by every showMessageWithCallback call, so it refers to the OK button of the most
     * recent message dialog only.
     */
    public Button okButton;


    public DialogManager(Context context) {
        this.context = context;
    }

    /**
     * Does nothing while the Activity is finishing; isCancelable is handed to ThemedDialog.
     */
    private void showDialog(View view, Boolean isCancelable) {

        if (!((Activity) context).isFinishing()) {
            dismissDialog();

            currentDialog = new ThemedDialog(context, isCancelable);

            currentDialog.setView(view);
            currentDialog.show();

            // The transparent background is applied only after show(); a missing window raises
            // NullPointerException, which is ignored so the dialog stays up with its default
            // background.
            try {
                currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (NullPointerException ignored) {
            }
        }
    }

    /**
     * Same sequence as showDialog, but it also lets the dialog window take text input and asks for
     * the keyboard.
     */
    private void showDialogAdjustInput(View view, Boolean isCancelable, Boolean keyboard) {

        if (!((Activity) context).isFinishing()) {
            dismissDialog();

            currentDialog = new ThemedDialog(context, isCancelable);
            currentDialog.setView(view);

            currentDialog.show();

            Window window = currentDialog.getWindow();
            try {
                // Clearing FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM lets fields in the dialog
                // gain focus and talk to the input method; ALWAYS_VISIBLE asks for the keyboard
                // when the window is focused.
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Needs no Activity: it uses the application context and returns silently when the application
     * instance or its context is null.
     */
    public static void showToast(String message) {
        EdafApplication thisApp = EdafApplication.getInstance();
        if (thisApp == null) {
            return;
        }

        Context appContext = thisApp.getApplicationContext();

        if (appContext == null) {
            return;
        }

        // The previous toast is cancelled so a burst of calls shows only the latest message; the
        // new toast is stored below for the next call.
        if (thisApp.getToast() != null) {
            thisApp.getToast().cancel();
        }

        LayoutInflater inflater = LayoutInflater.from(appContext);

        //Inflate the custom toast layout
        View layout = inflater.inflate(R.layout.view_toast, null, false);

        //Set the message text
        AppCompatTextView textViewText = layout.findViewById(R.id.messageTextView);
        textViewText.setText(message);

        // A custom-view toast, centred with no margin and shown for the long duration.
        Toast toast = new Toast(appContext);
        toast.setView(layout);
        toast.setMargin(0.0F, 0.0F);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);

        thisApp.setToast(toast);
        toast.show();
    }

    /**
     * No-op when nothing is showing; the keyboard is hidden through the dialog's window token
     * before the dialog is closed.
     */
    public void dismissDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentDialog.getWindow().getDecorView().getWindowToken(), 1);

            currentDialog.cancel();
            currentDialog.dismiss();
        }
    }

    public void showView(View view) {
        showDialog(view, true);
    }

    /**
     * The title "Error" is a key that TranslationManager translates, for example to "Hata" when
     * the language is "TR".
     */
    public void showError(String message) {
        showMessage("Error", message);
    }

    public void showErrorWithCallback(String message, @Nullable DialogCompletionListener completionListener) {
        showMessageWithCallback("Error", message, completionListener);
    }

    public void showMessage(String boxTitle, String message) {
        showMessageWithCallback(boxTitle, message, null);
    }

    /**
     * The title goes through TranslationManager.translate, but the message is shown exactly as
     * given; the OK button's text is looked up from its tag by applyTranslation.
     */
    public void showMessageWithCallback(String boxTitle, String message,
                                        @Nullable DialogCompletionListener completionListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialogbox_message, null, false);


        TextView txtBoxTitle = view.findViewById(R.id.txtBoxTitle);
        TextView txtMessage = view.findViewById(R.id.txtMessage);

        txtBoxTitle.setText(TranslationManager.translate(boxTitle));
        txtMessage.setText(message);

        okButton = view.findViewById(R.id.btnOk);

        // An empty title hides the title view, so showProgress-style calls with "" produce a
        // message box without a header.
        if (boxTitle.equals("")) {
            txtBoxTitle.setVisibility(View.GONE);
        } else {
            txtBoxTitle.setVisibility(View.VISIBLE);
        }


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the listener runs means a dialog opened by the listener
                // becomes currentDialog and is not closed by this handler.
                dismissDialog();

                if (completionListener != null) {
                    completionListener.didCompletedPositive();
                }
            }
        });

        TranslationManager.applyTranslation(okButton);

        showView(view);
    }

    public interface DialogCompletionListener {
        void didCompletedPositive();
    }

    public void showProgress() {
        showProgressMessage("");
    }

    /**
     * Progress dialogs are not cancelable; an empty message leaves the layout's own loading text,
     * any other message is translated first.
     */
    public void showProgressMessage(String message) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.dialogbox_progress, null, false);

        TextView txtloading = view.findViewById(R.id.txtloading);

        if (!message.equals("")) {
            txtloading.setText(TranslationManager.translate(message));
        }

        showDialog(view, false);

    }



    /**
     * Opens a cancelable text-entry dialog pre-filled with noteText. Its label is the translated
     * key "LineNote" and its header is shown as given. Both buttons dismiss first and then forward
     * the sender and the entered text to the optional listeners.
     */
    public void showConfirmDialog(@Nullable String noteText, String headerText,
                                  @Nullable TextEntryView.NegativeButtonClickListener negativeButtonClickListener,
                                  @Nullable TextEntryView.PositiveButtonClickListener positiveButtonClickListener) {
        TextEntryView textEntryView = new TextEntryView(context);
        textEntryView.setLayoutParams(new TextEntryView.TextEntryLayoutParams(TextEntryView.TextEntryLayoutParams.MATCH_PARENT, TextEntryView.TextEntryLayoutParams.MATCH_PARENT));
        textEntryView.setLabels(TranslationManager.translate("LineNote"), null, headerText);
        textEntryView.setText(noteText);
        textEntryView.setNegativeButtonClickListener(new TextEntryView.NegativeButtonClickListener() {
            @Override
            public void onClickNegativeButton(MaterialButton sender, String text) {
                dismissDialog();
                if (negativeButtonClickListener != null) {
                    negativeButtonClickListener.onClickNegativeButton(sender, text);
                }
            }
        });
        textEntryView.setPositiveButtonClickListener(new TextEntryView.PositiveButtonClickListener() {
            @Override
            public void onClickPositiveButton(MaterialButton sender, String text) {
                dismissDialog();
                if (positiveButtonClickListener != null) {
                    positiveButtonClickListener.onClickPositiveButton(sender, text);
                }
            }
        });

        showView(textEntryView);
    }

    /**
     * The soft-input mode is set before show(); width and height are forced to MATCH_PARENT after
     * show() by copying and rewriting the window attributes.
     */
    public void showFullScreenView(View view) {

        if (!((Activity) context).isFinishing()) {
            dismissDialog();

            currentDialog = new ThemedDialog(context, true);

            currentDialog.setView(view);
            currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            currentDialog.show();

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(currentDialog.getWindow().getAttributes());
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;

            currentDialog.getWindow().setAttributes(params);

            try {
                currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (NullPointerException ignored) {
            }
        }
    }


    /**
     * Cancelable dialog that accepts keyboard input, via showDialogAdjustInput.
     */
    public void showDialogWithKeyboard(View view) {
        showDialogAdjustInput(view, true, true);
    }
}
