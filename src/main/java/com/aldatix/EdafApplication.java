/*
 * Application subclass that publishes itself through a static instance, hands out Realm handles
 * and preference-backed language settings, and prepares shared libraries at start-up. Each
 * preference accessor builds a new SettingsStore from getInstance(), so onCreate must set instance
 * before anything reads preferences. getRealm re-initialises Realm for the stored realmUserId when
 * the default configuration is unusable, and returns null when no user id is stored.
 */
package com.aldatix;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.android.volley.VolleyLog;
import com.baktat.blgstuttgart.R;
import com.aldatix.globals.LibraryGlobals;
import com.aldatix.prefs.SettingsStore;
import com.aldatix.managers.ImageManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.ListData;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.utils.RealmConfigHelper;
import com.aldatix.shared.utils.SessionState;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Locale;

import javax.annotation.Nonnull;

import net.gotev.uploadservice.UploadService;

import org.json.JSONException;
import org.json.JSONObject;

public class EdafApplication extends Application {

    public static EdafApplication instance;
    private Toast toast = null;

    public static synchronized EdafApplication getInstance() {
        return instance;
    }

    /**
     * Returns an open Realm that the caller closes, or null. A default instance whose file name is
     * default.realm is closed and deleted. The configuration is then rebuilt with
     * RealmConfigHelper.initRealm for the stored realmUserId. Any Throwable from the first attempt
     * takes the same rebuild path. With an empty realmUserId both paths return null, so callers
     * must check for it.
     */
    public static Realm getRealm() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            if (realm.getConfiguration().getRealmFileName().contentEquals("default.realm")) {
                try {
                    realm.close();
                    Realm.deleteRealm(realm.getConfiguration());

                } catch (Exception e) {

                }
                // relogin
                String realmUserId = getPreferences().getString("realmUserId", "");
                if (realmUserId.isEmpty()) {
                    return null;
                } else {
                    RealmConfigHelper.initRealm(realmUserId);
                    realm = Realm.getDefaultInstance();
                }
            }
        } catch (Throwable t) {


            String realmUserId = getPreferences().getString("realmUserId", "");
            if (realmUserId.isEmpty()) {
                return null;
            } else {
                RealmConfigHelper.initRealm(realmUserId);
                realm = Realm.getDefaultInstance();
            }
        }


        return realm;
    }

    static public SettingsStore getPreferences() {


        return new SettingsStore(getInstance(), "", "myShared");

    }

    private final static String KEY_SELECTED_LANGUAGE = "selectedLanguage";

    @Nonnull
    public static synchronized Locale getLocale() {


        // Falls back to de when no language is stored and lowercases the value, so a stored DE
        // gives the locale de. getSelectedLanguage returns an empty string when nothing is stored.
        return new Locale(getPreferences().getString(KEY_SELECTED_LANGUAGE, "de").toLowerCase());

    }

    @Override
    public void onTerminate() {
        try {
            Realm.getDefaultInstance().close();

        } catch (Throwable t) {
            Log.d("Application", "onTerminate: ", t);
        }


        try {
            Realm.getDefaultInstance().close();
        } catch (Throwable t) {
            Log.d("Application", "onTerminate: ", t);
        }


        super.onTerminate();
    }

    public static String getSelectedLanguage() {


        return (getPreferences().getString(KEY_SELECTED_LANGUAGE, ""));

    }

    public static void setSelectedLanguage(String language) {

        getPreferences().putString(KEY_SELECTED_LANGUAGE, language);

    }

    /** Stores a value in the app's preferences ("myShared"), where getRealm reads realmUserId. */
    public void putValue(String key, String value) {
        getPreferences().putString(key, value);
    }

    /**
     * Builds one ListData per string from its JSON name and code fields. Entries that are not
     * valid JSON or lack either key throw JSONException and are skipped. So two inputs where one
     * is malformed give a one-element list.
     */
    ArrayList<ListData> parseListData(String[] data) {
        ArrayList<ListData> list = new ArrayList<>();

        for (int i = 0; i < data.length; i++) {
            ListData listData = new ListData();
            try {
                JSONObject json = new JSONObject(data[i]);
                listData.name = (json.getString("name"));
                listData.code = (json.getString("code"));
                list.add(listData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so classes from secondary dex files can load on devices
        // without built-in multidex support.
        MultiDex.install(this);
    }

    public Toast getToast() {
        return toast;
    }

    public void setToast(Toast toast) {
        this.toast = toast;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the other set-up steps, so any of them that calls getInstance() or
        // getPreferences() sees this object rather than null.
        instance = this;

        LibraryGlobals.initialize(this);

        // Realm.init has to run before any Realm.getDefaultInstance call, including the calls in
        // getRealm.
        Realm.init(this);
        ImageManager.refreshCacheIfNeeded(this, false,null);


        UploadService.NAMESPACE = "com.baktat.blgstuttgart";

        SessionState.getInstance();


        String[] languagesArray = getResources().getStringArray(R.array.languages);
        String[] otherArray = getResources().getStringArray(R.array.branches);
        // Fills the shared AppUtils lists from the languages and branches string arrays; each item
        // is a JSON object with name and code.
        AppUtils.listData = parseListData(languagesArray);
        AppUtils.otherListData = parseListData(otherArray);

        VolleyLog.DEBUG = false;

        TranslationManager.getInstance().loadDefaults();

    }
}
