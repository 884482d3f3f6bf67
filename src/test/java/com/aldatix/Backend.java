package com.aldatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldatix.main.activity.CustomerSelectionActivity;
import com.aldatix.item.activity.ItemDetailsActivity;
import com.aldatix.main.activity.LoginActivity;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.main.activity.SyncActivity;
import com.aldatix.managers.ConnectionManager;
import com.aldatix.shared.utils.AppUtils;
import com.baktat.blgstuttgart.R;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import salesapi.SalesApiServer;

/** The sales API stand-in started in-process for one test, the app pointed at it, and waiting on the main looper. */
public class Backend extends ExternalResource {
    public SalesApiServer server;

    @Override
    protected void before() {
        // App Center's crash handler, installed at login, ends the process on an error in any thread (such as ML Kit's
        // native model, which can't load here) unless it finds a handler to hand the error on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        server = SalesApiServer.start(0, Paths.get("stubs/salesapi/seed.json"));
        ConnectionManager.setBaseUrl(server.baseUrl());
        // Statics outlive a test in Robolectric's sandbox: start as a fresh process would.
        ConnectionManager.setAccessToken(null);
        AppUtils.user = null;
        AppUtils.setAppSetting(null);
        ItemDetailsActivity.isActivityStateOpen = false;
        RealmConfiguration last = Realm.getDefaultConfiguration();
        Realm open = Realm.getInstance(last);
        while (!open.isClosed()) open.close();
        Realm.deleteRealm(last);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().build());
        // The scanner SDK keeps its receiver on the first test's Application.
        reset(reader.manager.ReaderManager.class, "instance", "apiManager");
        reset(reader.manager.ReaderManagerAPI.class, "instance", "handler");
    }

    private static void reset(Class<?> owner, String... statics) {
        try {
            for (String name : statics) {
                java.lang.reflect.Field f = owner.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    protected void after() {
        // ML Kit logs on its own looper after a scanner is made; that work runs while the app still stands, as its thread
        // dies on an error once the test's app is gone, and the next scanner would post to it.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        server.stop();
    }

    /** Runs the main looper (where Volley delivers) until done holds, for at most 10 s. */
    public void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Texts of the visible views under root (a text field's hint when it is empty), in view-tree order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView t) {
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) out.add(s.toString());
        }
        if (root instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        }
        return out;
    }

    /** Fails unless a screen's root hides the screens under it and takes a tap on its empty space. */
    public static void assertCoversWhatIsBelow(View root) {
        if (!(root.getBackground() instanceof ColorDrawable c) || c.getAlpha() != 255)
            throw new AssertionError("the screen under shows through " + root);
        if (!root.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)))
            throw new AssertionError("a tap goes through to the screen under " + root);
    }

    /** The texts of the dialog on screen, or "" when none shows. */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : String.join("\n", texts(d.getWindow().getDecorView()));
    }

    /** Opens the login screen, picks the first branch in its list and logs in as the user would. */
    public LoginActivity logIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.panelBranches).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(0);
        ((EditText) login.findViewById(R.id.edtusername)).setText(user);
        ((EditText) login.findViewById(R.id.edtpassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Waits for the activity to start another one for result and takes that request. */
    public IntentForResult started(Activity from) {
        await(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        shadowOf(from).getNextStartedActivity(); // the same start, as a plain one
        return shadowOf(from).getNextStartedActivityForResult();
    }

    /** Logs in as the sales person, syncs, and picks the customer on the screen the main screen opens for it. */
    public MainActivity mainWithCustomer(String customerId) {
        LoginActivity login = logIn("sales", "sales123");
        sync(login, started(login));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        IntentForResult pick = started(main);
        CustomerSelectionActivity selection = Robolectric.buildActivity(CustomerSelectionActivity.class, pick.intent).setup().get();
        selection.onCustomerSelected(customerId);
        await(selection::isFinishing);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, null);
        await(() -> true); // the first screen settles before the user taps on
        return main;
    }

    /** Runs the sync screen the request starts until it finishes, and hands its result back as Android would. */
    public SyncActivity sync(Activity caller, IntentForResult request) {
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, request.intent).setup().get();
        await(sync::isFinishing);
        Intent data = shadowOf(sync).getResultIntent();
        shadowOf(caller).receiveResult(request.intent, shadowOf(sync).getResultCode(), data);
        return sync;
    }
}
