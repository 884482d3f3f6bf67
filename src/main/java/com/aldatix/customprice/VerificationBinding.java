/*
 * Wraps the activity_verification view tree: resend and verify controls, the authentication-code
 * input, and message, title and time texts. Both inflate overloads end in bind, which resolves
 * seven IDs in order, including linearLayout3. It either builds the instance or throws
 * NullPointerException naming the first absent ID.
 */
package com.aldatix.customprice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.baktat.blgstuttgart.R;
import com.aldatix.shared.views.TranslatableTextView;

/**
 * A view binding for the activity_verification layout.
 */
public final class VerificationBinding {

    @NonNull
    private final ConstraintLayout root;

    /**
     * The resend control is a TranslatableTextView, while verifyButton below is a plain Button, so
     * their click handling is set up on different view types.
     */
    @NonNull
    public final TranslatableTextView resendButton;

    @NonNull
    public final Button verifyButton;

    @NonNull
    public final AppCompatEditText authenticationCodeEdit;

    @NonNull
    public final AppCompatTextView messageText;

    @NonNull
    public final AppCompatTextView screenTitleText;

    @NonNull
    public final AppCompatTextView timeText;

    /**
     * Parameters follow bind's lookup order, with linearLayout3 placed between the
     * authentication-code input and the message text.
     */
    private VerificationBinding(@NonNull ConstraintLayout root,
                                @NonNull TranslatableTextView resendButton,
                                @NonNull Button verifyButton,
                                @NonNull AppCompatEditText authenticationCodeEdit,
                                @NonNull LinearLayout linearLayout3,
                                @NonNull AppCompatTextView messageText,
                                @NonNull AppCompatTextView screenTitleText,
                                @NonNull AppCompatTextView timeText) {
        this.root = root;
        this.resendButton = resendButton;
        this.verifyButton = verifyButton;
        this.authenticationCodeEdit = authenticationCodeEdit;
        this.messageText = messageText;
        this.screenTitleText = screenTitleText;
        this.timeText = timeText;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * Inflates the activity_verification layout and binds its views.
     */
    @NonNull
    public static VerificationBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflated root gets no parent-derived layout params and stays
        // unattached.
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the activity_verification layout and binds its views.
     */
    @NonNull
    public static VerificationBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so inflate returns the new root rather than parent, which bind
        // casts to ConstraintLayout; a non-null parent only lends layout params. attachToParent
        // true with a null parent makes addView throw NullPointerException.
        View root = inflater.inflate(R.layout.activity_verification, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the views in the hierarchy to a new instance of the view binding.
     */
    @NonNull
    public static VerificationBinding bind(@NonNull View rootView) {
        int id;
        // id is overwritten before each lookup, so a break reports the ID that failed. With
        // edtAuthenticationCode missing, the message ends in id/edtAuthenticationCode and the four
        // later IDs are never checked.
        missingId: {

            // btnResend is checked first, so when several views are missing only btnResend is
            // named.
            id = R.id.btnResend;
            TranslatableTextView resendButton = rootView.findViewById(id);
            if (resendButton == null) {
                break missingId;
            }

            id = R.id.btnVerify;
            Button verifyButton = rootView.findViewById(id);
            if (verifyButton == null) {
                break missingId;
            }

            id = R.id.edtAuthenticationCode;
            AppCompatEditText authenticationCodeEdit = rootView.findViewById(id);
            if (authenticationCodeEdit == null) {
                break missingId;
            }

            // linearLayout3 is required; its absence makes bind throw before the message, title
            // and time texts are looked up.
            id = R.id.linearLayout3;
            LinearLayout linearLayout3 = rootView.findViewById(id);
            if (linearLayout3 == null) {
                break missingId;
            }

            id = R.id.tvMessage;
            AppCompatTextView messageText = rootView.findViewById(id);
            if (messageText == null) {
                break missingId;
            }

            id = R.id.tvScreenTitle;
            AppCompatTextView screenTitleText = rootView.findViewById(id);
            if (screenTitleText == null) {
                break missingId;
            }

            id = R.id.tvTimeText;
            AppCompatTextView timeText = rootView.findViewById(id);
            if (timeText == null) {
                break missingId;
            }

            // The ConstraintLayout cast runs only after all seven lookups succeed, and any other
            // root type throws ClassCastException.
            return new VerificationBinding((ConstraintLayout) rootView, resendButton, verifyButton,
                    authenticationCodeEdit, linearLayout3, messageText, screenTitleText,
                    timeText);
        }
        // getResourceName gives the package:type/entry form, so a missing timer text yields a
        // message ending in id/tvTimeText.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
