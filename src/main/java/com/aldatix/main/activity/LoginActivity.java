/*
 * Runs the login screen: it validates the typed credentials and branch code, posts them to the
 * login endpoint, and routes the reply through an optional update prompt, an optional two-factor
 * screen, an optional first-login password change, then a customer fetch and a sync check before
 * MainActivity opens. handleLoginResponse handles both the direct login reply and the verification
 * reply that comes back through onActivityResult under request code 14. Remember-me state lives in
 * the preferences "rememberMe", "userName" and "password", which updateLoginUi reads back into the
 * fields and the checkbox listener clears. Language tabs switch the selected language and relabel
 * the screen.
 */
package com.aldatix.main.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baktat.blgstuttgart.R;
import com.aldatix.EdafApplication;
import com.aldatix.base.BaseActivity;
import com.aldatix.main.utils.AppAnalyticsTracker;
import com.aldatix.managers.ConnectionManager;
import com.aldatix.managers.DialogManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.Customer;
import com.aldatix.models.ListData;
import com.aldatix.models.User;
import com.aldatix.shared.adapters.ListDataAdapter;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.utils.KeyboardUtils;
import com.aldatix.shared.utils.KotlinUtils;
import com.aldatix.shared.utils.RealmConfigHelper;
import com.google.android.material.tabs.TabLayout;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class LoginActivity extends BaseActivity {
    /**
     * Root view; its touch listener hides the keyboard shown for the password field.
     */
    private ViewGroup container;
    private EditText usernameInput;
    private EditText passwordInput;
    /**
     * These three fields are assigned only in showChangePasswordDialog, and clickChangePassword
     * reads them, so that dialog must have been shown first.
     */
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private CheckBox rememberMeCheckBox;
    private Button loginButton;
    private TextView branchText;
    /**
     * Challenge taken from the login reply; its JSON text is handed to VerificationActivity.
     */
    private JSONObject twoFactorChallenge = null;
    private JSONObject availableUpdate = null;
    private JSONObject loginInfo = null;
    /**
     * Read in onCreate with the literal string "null" as the default, which marks that no branch
     * was saved.
     */
    private String savedAppCode;
    /**
     * Both flags come from intent extras in onCreate and decide whether saved credentials trigger
     * an automatic login.
     */
    boolean unauthorized = false;
    boolean logout = false;
    /**
     * Kept as a field so the change-password success callback can write it back into the field and
     * preferences.
     */
    private String newPassword;
    private String savedUserName;
    private String savedPassword;

    /**
     * Trimmed input captured by login(); handleLoginResponse stores these values, not the current
     * field text, when remember-me is checked.
     */
    private String userName = "";
    private String password = "";
    private String clientType = "ANDROIDPHONE";

    /*events*/
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            KeyboardUtils.hideKeyboardFor(v.getContext(), passwordInput);
            v.performClick();
            // Returning false leaves the touch unconsumed, so other handlers still receive it.
            return false;
        }
    };

    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The tag holds the language code set in onCreate; translations are reloaded before
            // updateLoginUi so the new labels use that language.
            EdafApplication.setSelectedLanguage(String.valueOf(tab.getTag()));
            TranslationManager.getInstance().reload();
            updateLoginUi();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /*private methods*/
    private void handleLoginResponse(JSONObject response) {
        try {
            JSONObject responseBody = response.getJSONObject("responseBody");
            // A reply carrying neither key leaves the screen unchanged. With a challenge, the
            // verification screen is started under request code 14 and its result re-enters this
            // method through onActivityResult. Any missing key or parse failure ends in the
            // GeneralError message.
            if (responseBody.has("twoFactorChallenge")) {
                twoFactorChallenge = responseBody.getJSONObject("twoFactorChallenge");
                Intent intent = new Intent(LoginActivity.this, VerificationActivity.class);
                intent.putExtra("2FCResponseBody", twoFactorChallenge.toString());
                startActivityForResult(intent, 14);

                if (rememberMeCheckBox.isChecked()) {
                    AppUtils.setPreference("rememberMe", "true");
                    AppUtils.setPreference("userName", userName);
                    AppUtils.setPreference("password", password);
                } else {
                    passwordInput.setText("");
                    usernameInput.setText("");
                    AppUtils.setPreference("rememberMe", "false");
                    AppUtils.setPreference("userName", "");
                    AppUtils.setPreference("password", "");
                }
            } else if (responseBody.has("loginInfo")) {
                // loginInfo must hold accessToken, appSettings and me; a missing key throws and is
                // caught below.
                loginInfo = responseBody.getJSONObject("loginInfo");

                final String accessToken = loginInfo.getString("accessToken");

                AppUtils.setPreference("appSetting", String.valueOf(loginInfo.getJSONObject("appSettings")));
                AppUtils.setPreference("accessToken", accessToken);
                // Storing the branch code lets the next onCreate restore it as savedAppCode.
                AppUtils.setPreference("appCode", AppUtils.getAppCode());

                if (rememberMeCheckBox.isChecked()) {
                    AppUtils.setPreference("rememberMe", "true");
                    AppUtils.setPreference("userName", userName);
                    AppUtils.setPreference("password", password);
                } else {
                    passwordInput.setText("");
                    usernameInput.setText("");
                    AppUtils.setPreference("rememberMe", "false");
                    AppUtils.setPreference("userName", "");
                    AppUtils.setPreference("password", "");
                }

                // The token is set before fetchCustomerData issues its request, which relies on
                // it.
                ConnectionManager.setAccessToken(accessToken);
                User user = AppUtils.login(loginInfo.getString("me"));

                // The user's Realm is initialised here, before fetchCustomerData reads and writes
                // Customer objects.
                EdafApplication.getInstance().putValue("realmUserId", user.id);
                RealmConfigHelper.initRealm(user.id);

                // On a first login the flow stops at the password dialog; clickChangePassword
                // calls fetchCustomerData after a successful change.
                if (user.isFirstLogin) {
                    showChangePasswordDialog();
                    return;
                }

                fetchCustomerData();
            }
        } catch (Exception ex) {
            dialogManager.showError(TranslationManager.translate("GeneralError"));
        }
    }

    /**
     * The update button opens the download URL and leaves the dialog up. Cancel closes the
     * activity when the update is mandatory; otherwise it hides the dialog and resumes with the
     * login reply held in response, as if no update had been offered.
     */
    private void showUpdateDialog(String title, String message, final String downloadUrl, Boolean mandatory, final JSONObject response) {
        View layoutView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialogbox_update_app, null);

        TextView updateTitle = layoutView.findViewById(R.id.txtBoxTitle);
        TextView updateMessage = layoutView.findViewById(R.id.txtMessage);

        updateTitle.setText(title);
        updateMessage.setText(message);
        Button updateButton = layoutView.findViewById(R.id.btnOk);
        Button cancelButton = layoutView.findViewById(R.id.btnCancel);

        // Only the cancel button is translated here; title and message come from the server.
        TranslationManager.applyTranslation(cancelButton);
        dialogManager.showView(layoutView);

        updateButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
            startActivity(intent);
        });

        cancelButton.setOnClickListener(v -> {
            if (mandatory) {
                finish();
                return;
            }
            hideDialog(v);
            handleLoginResponse(response);
        });
    }

    private void showChangePasswordDialog() {
        AppAnalyticsTracker.trackEvent("showChangePasswordDialog", pageName);
        View layoutView = LayoutInflater.from(this).inflate(R.layout.dialog_view_change_password, null);

        oldPasswordInput = layoutView.findViewById(R.id.edtoldpassword);
        newPasswordInput = layoutView.findViewById(R.id.edtnewpassword);
        confirmPasswordInput = layoutView.findViewById(R.id.edtnewpasswordconfirm);
        Button changePassword = layoutView.findViewById(R.id.btnChangePasword);

        changePassword.setText(TranslationManager.translate("OK"));
        dialogManager.showDialogWithKeyboard(layoutView);

        // Posting defers the focus request until the view is attached to the shown dialog.
        oldPasswordInput.post(new Runnable() {
            public void run() {
                oldPasswordInput.requestFocus();
            }
        });
    }

    /**
     * Checks run in order: empty username, then empty password (each marks its field with "*" and
     * dismisses the progress dialog), then a missing branch code, which shows the
     * PleaseChooseABranch error. Any failed check sends nothing.
     */
    private void login() {
        dialogManager.showProgress();

        userName = String.valueOf(usernameInput.getText()).trim();
        password = String.valueOf(passwordInput.getText()).trim();

        KeyboardUtils.hideKeyboardFor(this, passwordInput);

        if (userName.equals("")) {
            dialogManager.dismissDialog();
            usernameInput.setError("*");
            return;
        }

        if (password.equals("")) {
            dialogManager.dismissDialog();
            passwordInput.setError("*");
            return;
        }

        if (AppUtils.getAppCode() == null || AppUtils.getAppCode().isEmpty()) {
            dialogManager.showError(TranslationManager.translate("PleaseChooseABranch"));
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("username", userName);
            params.put("password", password);
            params.put("language", EdafApplication.getSelectedLanguage());
            params.put("appCode", AppUtils.getAppCode());
            params.put("appType", AppUtils.getAppType());
            params.put("version", "3.15.5");
            params.put("clientType", clientType);
            params.put("clientModel", AppUtils.deviceName);
        } catch (JSONException e) {
            dialogManager.showError(TranslationManager.translate("GeneralError"));
        }

        // On success the progress dialog goes away and checkResponse gates further handling;
        // failures go to the inherited conSessionErrorListener.
        ConnectionManager.postRequest("Account/v2/login", params, response -> {
            dialogManager.dismissDialog();

            if (!checkResponse(response)) {
                return;
            }

            try {
                JSONObject responseBody = response.getJSONObject("responseBody");

                // The whole response is passed to the update dialog so that a cancelled optional
                // update can still finish the login from it.
                if (responseBody.has("availableUpdate")) {
                    availableUpdate = responseBody.getJSONObject("availableUpdate");
                    final String Ttle = availableUpdate.getString("title");
                    final String Msg = availableUpdate.getString("description");
                    final Boolean isMandatory = availableUpdate.getBoolean("mandatory");
                    final String downloadUrl = availableUpdate.getString("url");
                    showUpdateDialog(Ttle, Msg, downloadUrl, isMandatory, response);
                    return;
                }
                handleLoginResponse(response);

            } catch (Exception ex) {
                dialogManager.showError(TranslationManager.translate("GeneralError"));
            }

        }, conSessionErrorListener);
    }

    /*public methods*/
    public void clickChangePassword(View view) {
        // Each empty field is marked with "*" in order old, new, confirm, and the first empty one
        // stops the method. Example: new "abc" and confirm "abd" show NewPasswordsDoesNotMatch and
        // send no request.
        AppAnalyticsTracker.trackEvent("clickChangePassword", pageName);
        String oldPassword = String.valueOf(oldPasswordInput.getText()).trim();
        newPassword = String.valueOf(newPasswordInput.getText()).trim();
        String confirmPassword = String.valueOf(confirmPasswordInput.getText()).trim();

        if (oldPassword.equals("")) {
            oldPasswordInput.setError("*");
            return;
        }

        if (newPassword.equals("")) {
            newPasswordInput.setError("*");
            return;
        }

        if (confirmPassword.equals("")) {
            confirmPasswordInput.setError("*");
            return;
        }

        if (!newPassword.equals(confirmPassword)) {
            dialogManager.showError(TranslationManager.translate("NewPasswordsDoesNotMatch"));
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("oldPassword", oldPassword);
            params.put("newPassword", newPassword);

        } catch (JSONException e) {
            dialogManager.showError(TranslationManager.translate("GeneralError"));
        }

        dialogManager.showProgress();

        // After a successful change the customer fetch continues the login flow that
        // handleLoginResponse paused for the first login.
        ConnectionManager.postRequest("Account/changepassword", params, response -> {

            dialogManager.dismissDialog();

            if (!checkResponse(response))
                return;

            fetchCustomerData();


            // With remember-me on, the new password replaces the stored one so later automatic
            // logins use it.
            if (rememberMeCheckBox.isChecked()) {
                passwordInput.setText(newPassword);
                AppUtils.setPreference("password", newPassword);
            }

        }, new Response.ErrorListener() {
            // Unlike login, this request uses its own error listener, which dismisses the progress
            // dialog and shows GeneralError.
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                dialogManager.dismissDialog();
                dialogManager.showError(TranslationManager.translate("GeneralError"));
            }
        });
    }

    /**
     * Lists the branches in AppUtils.otherListData. Picking one sets the app code, derives the
     * folder path from it, closes the dialog and shows the branch name. Example: code "X1" gives a
     * folder path ending in "/X1/".
     */
    public void clickSelectLocation(View view) {
        View layoutView = LayoutInflater.from(this).inflate(R.layout.dialogbox_listdata, null);

        ListView listView = layoutView.findViewById(R.id.listView);
        final ListDataAdapter adapter = new ListDataAdapter(this, AppUtils.otherListData);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ListData listData = adapter.getItem(i);
                AppUtils.setAppCode(listData.code);
                AppUtils.setFolderPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + AppUtils.getAppCode() + "/");
                dialogManager.dismissDialog();

                branchText.setText(listData.name);
            }
        });

        dialogManager.showView(layoutView);
    }

    /**
     * For apps where isAppTypeOne is true no request is made and the sync check starts at once.
     * Otherwise the current user's customer is fetched by user code.
     */
    public void fetchCustomerData() {
        dialogManager.showProgress();

        Response.Listener<JSONObject> responseListener = (JSONObject response) -> {

            if (!checkResponse(response))
                return;

            try {
                JSONObject body = response.getJSONObject("responseBody");

                // One transaction deletes all stored Customer objects and writes the reply body,
                // so only the fetched customer remains.
                Realm.getDefaultInstance().executeTransaction(realm -> {
                    realm.delete(Customer.class);
                    realm.createOrUpdateObjectFromJson(Customer.class, body);
                });

                Customer customer = Realm.getDefaultInstance().where(Customer.class).findFirst();

                String previousCustomer = AppUtils.getSelectedCustomerId();

                // A customer different from the previously selected one resets the last sync date,
                // so the sync starts fresh for it.
                if (customer != null && !previousCustomer.equals(customer.id)) {
                    resetLastSyncDate();
                }

                AppUtils.setSelectedCustomer(customer);

                // Request code 4 matches the case in onActivityResult that opens MainActivity.
                startSyncCheck(4);
            } catch (Exception ex) {
                dialogManager.showError(TranslationManager.translate("GeneralError"));
            }
        };

        if (!AppUtils.isAppTypeOne()) {
            ConnectionManager.getRequest("customers/" + AppUtils.getUser().code, responseListener, conSessionErrorListener);
        } else {
            startSyncCheck(4);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled and first-user results end the flow here
        if (resultCode != RESULT_CANCELED && resultCode != RESULT_FIRST_USER) {
            // Request 14 carries the verification reply as JSON text, which must have the same
            // responseBody shape as a login reply because it goes through handleLoginResponse. A
            // result without the extra shows GeneralError.
            switch (requestCode) {
                case 14:
                    if (data.hasExtra("VerificationResponse")) {
                        Bundle bundle = data.getExtras();
                        final String verificationResponse = bundle.getString("VerificationResponse");
                        JSONObject responseBody;
                        try {
                            responseBody = new JSONObject(verificationResponse);
                            handleLoginResponse(responseBody);
                        } catch (JSONException e) {
                            dialogManager.showError(TranslationManager.translate("GeneralError"));
                        }
                    } else {
                        dialogManager.showError(TranslationManager.translate("GeneralError"));
                    }
                    break;
                // Request 4 follows the sync check; type-one apps clear the selected customer
                // before MainActivity opens.
                case 4:
                    if (AppUtils.isAppTypeOne())
                        AppUtils.setSelectedCustomer(null);

                    startActivity(new Intent(this, MainActivity.class));
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            AppCenter.start(getApplication(), "<APPCENTER_APP_SECRET>", Analytics.class, Crashes.class);
        } catch (Exception e) {
            dialogManager.showError(TranslationManager.translate("GeneralError"));
        }
        // Set before super.onCreate so the flag is already in place when the base class's onCreate
        // runs; the user's Realm is initialised later, in handleLoginResponse.
        initializeRealm = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        unauthorized = getIntent().getBooleanExtra("UNAUTHORIZED", false);
        logout = getIntent().getBooleanExtra("LOGOUT", false);

        // When the screen is opened for an expired session, the stored session data is cleared
        // before anything else runs.
        if (unauthorized)
            KotlinUtils.clearSessionData();

        container = findViewById(R.id.container);
        loginButton = findViewById(R.id.btnLogin);
        rememberMeCheckBox = findViewById(R.id.chkRememberMe);
        usernameInput = findViewById(R.id.edtusername);
        passwordInput = findViewById(R.id.edtpassword);
        branchText = findViewById(R.id.txtBranch);
        View panelBranches = findViewById(R.id.panelBranches);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        TextView txtVersion = findViewById(R.id.txtVersionCode);


        savedAppCode = AppUtils.getStringPreference("appCode", "null");
        savedUserName = AppUtils.getStringPreference("userName", "");
        savedPassword = AppUtils.getStringPreference("password", "");

        // With more than one branch, the saved code is restored, or the code is set to null when
        // none was saved, so login refuses until a branch is picked. Otherwise the first branch is
        // used and the branch picker is hidden.
        if (AppUtils.otherListData.size() > 1) {
            if (savedAppCode.equals("null")) {
                AppUtils.setAppCode(null);

            } else
                AppUtils.setAppCode(savedAppCode);

        } else {
            AppUtils.setAppCode(AppUtils.otherListData.get(0).code);
            panelBranches.setVisibility(View.GONE);
        }
        AppUtils.setFolderPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + AppUtils.getAppCode() + "/");
        String version = "v3.15.5";
        int versionCode = 180;
        // Shows the version text, for example "v3.15.5 (180)".
        txtVersion.setText(String.format("%s (%s)", version, versionCode));

        passwordInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap makes the field focusable in touch mode if it was not, then focuses it.
                if (!passwordInput.isFocusableInTouchMode()) {
                    passwordInput.setFocusableInTouchMode(true);
                    passwordInput.requestFocus();
                }
            }
        });

        usernameInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!usernameInput.isFocusableInTouchMode()) {
                    usernameInput.setFocusableInTouchMode(true);
                    usernameInput.requestFocus();
                }
            }
        });

        // When no language has been chosen yet, the first entry of AppUtils.listData becomes the
        // default.
        if (EdafApplication.getSelectedLanguage().isEmpty()) {
            EdafApplication.setSelectedLanguage(AppUtils.listData.get(0).code);
        }

        // Translations and labels are set before the tabs are built, so the screen is labelled
        // even before any tab is selected.
        TranslationManager.getInstance().reload();
        updateLoginUi();

        for (int i = 0; i < AppUtils.listData.size(); i++) {
            TabLayout.Tab newTab = tabLayout.newTab();
            String tabName = AppUtils.listData.get(i).name;
            String languageCode = AppUtils.listData.get(i).code;

            if (i == 0) {
                if (EdafApplication.getSelectedLanguage().isEmpty())
                    EdafApplication.setSelectedLanguage(languageCode);
            }

            newTab.setText(tabName);
            newTab.setTag(languageCode);
            tabLayout.addTab(newTab);
            // The tab that matches the selected language is selected. The listener is added only
            // after the loop, so neither the tabs added here nor this selection trigger a reload.
            if (languageCode.contentEquals(EdafApplication.getSelectedLanguage())) {
                newTab.select();
            }
        }

        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        container.setOnTouchListener(touchListener);

        // An expired session first shows a message and logs in again on confirmation; a normal
        // start logs in at once. Both need a saved username and a saved password.
        if (unauthorized) {
            dialogManager.showMessageWithCallback("", TranslationManager.translate("SessionEndedPleaseLogin"), new DialogManager.DialogCompletionListener() {
                @Override
                public void didCompletedPositive() {
                    if (!savedPassword.equals("") && !savedUserName.equals(""))
                        login();
                }
            });
        } else if (logout) {
            // After an explicit logout the saved credentials are not used automatically
        } else {
            if (!savedPassword.equals("") && !savedUserName.equals(""))
                login();
        }
        // The button listener is attached last; an automatic login above may already be running.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAnalyticsTracker.trackEvent("loginButtonPressed", getClass().getSimpleName());
                login();
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs from onCreate and on every tab change. Saved credentials fill only fields that are
     * empty, so typed text survives a language switch. A missing rememberMe preference counts as
     * "true".
     */
    public void updateLoginUi() {
        rememberMeCheckBox.setText(TranslationManager.translate("RememberUserNameAndPass"));
        usernameInput.setHint(TranslationManager.translate("Username"));
        passwordInput.setHint(TranslationManager.translate("Password"));
        loginButton.setText(TranslationManager.translate("Login"));
        branchText.setText(TranslationManager.translate("Location"));

        String isRemembered = AppUtils.getStringPreference("rememberMe", "true");

        if (isRemembered.equals("true")) {
            String userName = String.valueOf(usernameInput.getText()).trim();
            String txtBranches = "";
            if (userName.equals("")) {
                usernameInput.setText(savedUserName);
            }

            String password = String.valueOf(passwordInput.getText()).trim();

            if (password.equals("")) {
                passwordInput.setText(savedPassword);
            }

            // The branch label starts as the translated "Location" and is replaced by the matching
            // branch name. If a code is set but no branch matches, it becomes empty.
            if (AppUtils.getAppCode() != null && !AppUtils.getAppCode().isEmpty()) {
                for (int i = 0; i < AppUtils.otherListData.size(); i++) {
                    ListData listData = AppUtils.otherListData.get(i);

                    if (listData.code.contentEquals(AppUtils.getAppCode())) {
                        txtBranches = listData.name;
                    }
                }

                branchText.setText(txtBranches);
            }

            rememberMeCheckBox.setChecked(true);
            passwordInput.setError(null);
            usernameInput.setError(null);
        } else {
            rememberMeCheckBox.setChecked(false);
        }

        // Unchecking blanks the stored credentials at once, and the new state is saved as "true"
        // or "false".
        rememberMeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    AppUtils.setPreference("userName", "");
                    AppUtils.setPreference("password", "");
                }
                AppUtils.setPreference("rememberMe", String.valueOf(isChecked));
            }
        });
    }
}
