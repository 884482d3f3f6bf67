/*
 * Contact form screen: it binds name, email, subject and message fields with translated labels,
 * and the send button, when the device is online, validates the input and sends it with the app's
 * language and code as a PUT to the contact endpoint through ConnectionManager. On success the
 * fields are cleared and the server's message is shown as a toast; on failure the error body's
 * Message field is shown in an error dialog.
 */
package com.aldatix.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baktat.blgstuttgart.R;
import com.aldatix.EdafApplication;
import com.aldatix.base.BaseActivity;
import com.aldatix.main.utils.AppAnalyticsTracker;
import com.aldatix.managers.ConnectionManager;
import com.aldatix.managers.ConnectivityChecker;
import com.aldatix.managers.DialogManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.utils.KeyboardUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsActivity extends BaseActivity {

    LinearLayout sendButton;
    AppCompatEditText emailEditText;
    AppCompatEditText subjectEditText;
    AppCompatEditText messageEditText;
    AppCompatEditText nameEditText;
    AppCompatTextView messageTextView;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, ContactUsActivity.class));
    }

    private String validateInput() {
        if (nameEditText.getText().toString().trim().length() <= 0) {
            return TranslationManager.translate("NameCanNotBeEmpty");
        }
        if (emailEditText.getText().toString().trim().length() <= 0) {
            return TranslationManager.translate("EmailAddressCanNotBeEmpty");
        }
        if (subjectEditText.getText().toString().trim().length() <= 0) {
            return TranslationManager.translate("SubjectCanNotBeEmpty");
        }
        if (messageEditText.getText().toString().trim().length() <= 0) {
            return TranslationManager.translate("MessageCanNotBeEmpty");
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString()).matches()) {
            return TranslationManager.translate("EmailAddressIsInWrongFormat");
        }
        return null;
    }

    /**
     * Must run after setContentView, since every view is looked up in the inflated
     * activity_contact_us layout.
     */
    private void prepareUI() {
        nameEditText = findViewById(R.id.nameEditText);
        emailEditText = findViewById(R.id.emailEditText);
        subjectEditText = findViewById(R.id.subjectEditText);
        messageEditText = findViewById(R.id.messageEditText);
        sendButton = findViewById(R.id.sendToServerButton);
        messageTextView = findViewById(R.id.messageTextView);

        nameEditText.setHint(TranslationManager.translate("Name"));
        emailEditText.setHint(TranslationManager.translate("EmailAddress"));
        subjectEditText.setHint(TranslationManager.translate("Subject"));
        messageTextView.setText(TranslationManager.translate("Message"));

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before validation, so with no connection the user sees
                // the network error even when the form is also invalid.
                if (ConnectivityChecker.isConnected(ContactUsActivity.this)) {
                    sendToServer();
                } else {
                    dialogManager.showMessage(TranslationManager.translate("Error"), TranslationManager.translate("NotConnectedToInternetError") + "");
                }

            }
        });
    }

    @Override
    public void clickBack(View view) {
        finish();
    }

    /**
     * Shows the first validation error and stops; otherwise builds the request body from the
     * untrimmed field values plus language, app code and a fixed client type.
     */
    private void sendToServer() {
        AppAnalyticsTracker.trackAction("sendToServerButtonPressed", pageName);
        KeyboardUtils.hideKeyboardFor(this, nameEditText);
        String text = validateInput();
        if (text != null) {
            dialogManager.showError(text);
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", nameEditText.getText().toString());
                jsonObject.put("subject", subjectEditText.getText().toString());
                jsonObject.put("message", messageEditText.getText().toString());
                jsonObject.put("email", emailEditText.getText().toString());
                jsonObject.put("language", EdafApplication.getSelectedLanguage());
                jsonObject.put("appCode", AppUtils.getAppCode());
                jsonObject.put("clientType", "Android");
            } catch (Exception e) {
                return;
            }
            ConnectionManager.putRequest("contact", jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject obj) {
                    // Fields are cleared only after the server accepts the request, so a failed
                    // send keeps what the user typed.
                    dialogManager.dismissDialog();
                    nameEditText.setText("");
                    subjectEditText.setText("");
                    messageEditText.setText("");
                    emailEditText.setText("");
                    // If the response has no message field, the exception is printed and the toast
                    // receives null.
                    String messageText = null;
                    try {
                        messageText = obj.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    DialogManager.showToast(messageText);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // The raw error body is decoded with the platform default charset and parsed
                    // as JSON; its "Message" member is what the user sees. Without one, the
                    // general error text is shown.
                    String errorMessage = TranslationManager.translate("GeneralError");
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        String errorString = new String(error.networkResponse.data);
                        Log.d("TAG", "onErrorResponse: " + errorString);

                        try {
                            JsonObject errorJson = new Gson().fromJson(errorString, JsonObject.class);
                            if (errorJson != null && errorJson.has("Message") && !errorJson.get("Message").isJsonNull()) {
                                errorMessage = errorJson.get("Message").getAsString();
                            }
                        } catch (RuntimeException notAJsonObject) {
                            Log.d("TAG", "onErrorResponse: ", notAJsonObject);
                        }
                    }
                    dialogManager.dismissDialog();
                    dialogManager.showError(errorMessage);
                }

            });
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        prepareUI();
    }
}
