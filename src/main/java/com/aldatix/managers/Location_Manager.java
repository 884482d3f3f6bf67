/*
 * There is one instance, built from the application context; each getInstance call hands it the
 * caller's Realm, so fixes go to the Realm passed last. After startPeriodicUpdates, each GPS fix
 * is stored as a Location row, and then syncLocations posts all stored rows at once. Only a
 * successful response deletes them, so rows from a failed post go out with the next fix.
 */
package com.aldatix.managers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.aldatix.models.Location;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.utils.WHFormatter;

import io.realm.Realm;

import java.util.Date;

/**
 * Logs the salesperson's position every AppSetting.locationFrequency and sends the stored log
 * ({"logs":[{lat,lon,dt}]}, see Location.getJson) to the server, which then is emptied.
 * Nothing is logged or sent while enabled is false (after logout).
 */
public class Location_Manager implements LocationListener {

    /**
     * Checked on each fix and before each send; this class only reads it.
     */
    public static boolean enabled;
    private static Location_Manager instance;
    private Realm realm;
    private final LocationManager locationManager;

    private Location_Manager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static Location_Manager getInstance(Context context, Realm realm) {
        // Only the first call's context is kept; later calls only swap the Realm.
        if (instance == null) instance = new Location_Manager(context.getApplicationContext());
        instance.realm = realm;
        return instance;
    }

    public boolean isGpsProviderAvailable(Context context) {
        return locationManager != null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
    }

    /** Asks for the location permission (request 1055) when missing; true once it is granted and GPS is on. */
    public boolean checkPermissionAndGps(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives at the activity's permission callback with code 1055; this call
            // returns false without waiting.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1055);
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @SuppressLint("MissingPermission")
    public void startPeriodicUpdates() {
        // Removing first makes a repeated call replace the earlier request, for example with a
        // changed frequency.
        locationManager.removeUpdates(this);
        // Minimum distance 0, so fixes come by time alone; they are delivered on the main looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, AppUtils.getAppSetting().getLocationFrequency(), 0, this, Looper.getMainLooper());
    }

    @Override
    public void onLocationChanged(@NonNull android.location.Location position) {
        if (!enabled) return;
        Location log = new Location();
        log.lat = position.getLatitude();
        log.lon = position.getLongitude();
        log.date = WHFormatter.dateToString(new Date(position.getTime()), "yyyy-MM-dd'T'HH:mm:ss");
        // The fix is saved before sending, so it stays stored if the post fails.
        realm.executeTransaction(r -> r.copyToRealm(log));
        syncLocations();
    }

    public void syncLocations() {
        if (!enabled) return;
        try {
            ConnectionManager.postRequest("locations", Location.getJson(realm), response ->
                    realm.executeTransaction(r -> r.where(Location.class).findAll().deleteAllFromRealm()), error -> {
            });
        } catch (Exception noLogs) {
            // Location.getJson throws when nothing is stored.
        }
    }
}
