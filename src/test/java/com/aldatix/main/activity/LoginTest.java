/*
 * Covers LoginActivity and the screens it hands over to: the sales user's log-in and first sync,
 * field validation and server messages, the SMS verification step, switching the interface
 * language, the password change on first log-in, app-update offers and a session ended on the
 * server. Tests use the Backend rule to log in, to get the activity a screen started for a result,
 * to run the sync and to change records on its test server. They read the outcomes from stored
 * preferences, the Realm configuration and dialog texts.
 */
package com.aldatix.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.aldatix.Backend;
import com.aldatix.EdafApplication;
import com.aldatix.managers.ConnectionManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.Item;
import com.aldatix.shared.utils.AppUtils;
import com.baktat.blgstuttgart.R;
import com.google.android.material.tabs.TabLayout;

import io.realm.Realm;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public final Backend backend = new Backend();

    @Test
    public void salesPersonLogsInSyncsAndReachesTheMainScreen() {
        LoginActivity login = backend.logIn("sales", "sales123");
        IntentForResult request = backend.started(login);
        assertEquals(SyncActivity.class.getName(), request.intent.getComponent().getClassName());
        // The access token is kept both in the stored preferences and in ConnectionManager, and
        // the two must match.
        String token = AppUtils.getStringPreference("accessToken", "");
        assertFalse(token.isEmpty());
        assertEquals(token, ConnectionManager.getAccessToken());
        // The database file name depends on the user: the sales user opens the 100 file and the
        // SMS user the 101 file.
        assertEquals("STGu-100v1_7.realm", Realm.getDefaultConfiguration().getRealmFileName());

        // After the sync, the next activity the login screen starts is MainActivity, and by then
        // the items table is no longer empty.
        backend.sync(login, request);
        assertFalse(EdafApplication.getRealm().where(Item.class).findAll().isEmpty());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(MainActivity.class, main).setup().get().isFinishing());
    }

    @Test
    public void emptyUserNameIsRefusedAndAWrongPasswordShowsTheServersMessage() {
        LoginActivity login = backend.logIn("", "sales123");
        backend.await(() -> true);
        EditText userName = login.findViewById(R.id.edtusername);
        // An empty user name is stopped on the field itself with an asterisk error, and no dialog
        // text is produced.
        assertEquals("*", String.valueOf(userName.getError()));
        assertEquals("", Backend.dialogText());

        userName.setText("sales");
        ((EditText) login.findViewById(R.id.edtpassword)).setText("wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // The wrong-password text is matched literally, as the server's message, rather than
        // through TranslationManager.
        backend.await(() -> Backend.dialogText().contains("The user name or password is incorrect."));
    }

    @Test
    public void smsUserLogsInWithTheTextedCode() {
        LoginActivity login = backend.logIn("smsuser", "sms123");
        IntentForResult request = backend.started(login);
        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class, request.intent).setup().get();
        assertTrue(Backend.texts(verification.getWindow().getDecorView()).toString().contains("We have sent a verification code by SMS"));
        EditText code = verification.findViewById(R.id.edtAuthenticationCode);
        View resend = verification.findViewById(R.id.btnResend);

        code.setText("000000");
        verification.findViewById(R.id.btnVerify).performClick();
        backend.await(() -> Backend.dialogText().contains("The verification code is not correct."));
        ShadowDialog.getLatestDialog().dismiss();

        // The code the server sent is read back from the test server, so the test can show that a
        // resend produces a different one.
        String first = backend.server.lastSmsCode("smsuser");
        assertEquals(View.GONE, resend.getVisibility());
        // Resend stays hidden while the main looper's clock runs on. Advancing the clock four
        // minutes makes it appear, and clicking it hides it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        backend.await(() -> resend.getVisibility() == View.GONE);
        assertFalse(first.equals(backend.server.lastSmsCode("smsuser")));

        code.setText(backend.server.lastSmsCode("smsuser"));
        verification.findViewById(R.id.btnVerify).performClick();
        backend.await(verification::isFinishing);
        // Robolectric does not pass a finished activity's result to the activity that started it.
        // The result code and intent are therefore handed to the login screen by hand, which then
        // starts the sync.
        shadowOf(login).receiveResult(request.intent, shadowOf(verification).getResultCode(), shadowOf(verification).getResultIntent());
        assertEquals(SyncActivity.class.getName(), backend.started(login).intent.getComponent().getClassName());
        assertEquals("STGu-101v1_7.realm", Realm.getDefaultConfiguration().getRealmFileName());
    }

    @Test
    public void languageTabStoresItsCodeAndTranslatesTheScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button button = login.findViewById(R.id.btnLogin);
        // The button first reads Anmeldung. Selecting the second tab stores ENG as the selected
        // language and retranslates both the button and the user-name hint at once.
        assertEquals("Anmeldung", button.getText().toString());

        ((TabLayout) login.findViewById(R.id.tab_layout)).getTabAt(1).select();
        assertEquals("ENG", EdafApplication.getSelectedLanguage());
        assertEquals("Login", button.getText().toString());
        assertEquals("User Name", ((TextView) login.findViewById(R.id.edtusername)).getHint().toString());
    }

    @Test
    public void firstLoginChangesThePasswordThenSyncs() {
        LoginActivity login = backend.logIn("newrep", "start123");
        // This account must change its password first, so the test waits until the latest dialog
        // holds the old-password field.
        backend.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.edtoldpassword) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtoldpassword)).setText("start123");
        ((EditText) dialog.findViewById(R.id.edtnewpassword)).setText("fresh456");
        ((EditText) dialog.findViewById(R.id.edtnewpasswordconfirm)).setText("fresh456");
        // Once old, new and confirmed passwords are filled in, the new password is stored on the
        // test server's user record, and the log-in goes on to the sync without another step.
        dialog.findViewById(R.id.btnChangePasword).performClick();

        assertEquals(SyncActivity.class.getName(), backend.started(login).intent.getComponent().getClassName());
        assertEquals("fresh456", backend.server.record("users", "u-102").get("password").getAsString());
    }

    @Test
    public void newerVersionOffersTheUpdateAndAForcedOneClosesTheApp() {
        // The installed version is 3.15.5, as the main screen's version entry shows. With 3.15.0
        // as the second value, the offer of 3.16.0 can be cancelled and the sync still starts.
        backend.server.setAppVersion("3.16.0", "3.15.0");
        LoginActivity login = backend.logIn("sales", "sales123");
        backend.await(() -> Backend.dialogText().contains("Version 3.16.0 of the app is available."));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertEquals(SyncActivity.class.getName(), backend.started(login).intent.getComponent().getClassName());

        // With 4.0.0 for both values, OK opens the APK link with ACTION_VIEW, and cancelling the
        // dialog that remains closes the login screen.
        backend.server.setAppVersion("4.0.0", "4.0.0");
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get(); // logs in with the remembered user
        backend.await(() -> Backend.dialogText().contains("Version 4.0.0 of the app is available."));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        Intent store = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().endsWith("sales-app-4.0.0.apk"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void endedSessionBringsBackTheLoginScreenWithTheMessage() {
        LoginActivity login = backend.logIn("sales", "sales123");
        IntentForResult request = backend.started(login);
        backend.server.revokeTokens("sales");
        // Started activities are recorded for the whole application, so the login screen's earlier
        // start of the sync is cleared. The peek below then sees only what the sync screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, request.intent).setup().get();
        backend.await(() -> shadowOf(sync).peekNextStartedActivity() != null);

        Intent back = shadowOf(sync).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        Robolectric.buildActivity(LoginActivity.class, back).setup();
        assertTrue(Backend.dialogText().contains(TranslationManager.translate("SessionEndedPleaseLogin")));
        // The default x would come back if the key were removed, so the empty string shows that
        // the token was overwritten rather than deleted.
        assertEquals("", AppUtils.getStringPreference("accessToken", "x"));
    }
}
