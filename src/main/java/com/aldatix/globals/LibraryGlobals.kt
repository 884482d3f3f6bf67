/*
 * Holds one process-wide SettingsStore in a companion object. initialize builds the store from a
 * Context and logs the device's build properties, and findInstance hands the store out. Callers
 * must run initialize first, since findInstance returns null until then.
 */
package com.aldatix.globals

import android.content.Context
import android.os.Build
import android.util.Log
import com.aldatix.prefs.SettingsStore

class LibraryGlobals {
    companion object {
        /**
         * Replaced on every initialize call, so readers get whichever store was built last.
         */
        private var instance: SettingsStore? = null

        @JvmStatic
        fun findInstance(): SettingsStore? {
            return instance
        }

        @JvmStatic
        fun initialize(context: Context?) {
            // A null context fails here with a NullPointerException from !! before any store is
            // built, so the previous instance stays in place.
            instance = SettingsStore(context!!, context.packageName, null)
            // Writes one debug log entry listing device and build fields, one per line; Build.TIME
            // is a timestamp in milliseconds.
            Log.d(
                tag, "initialize: " + System.lineSeparator() +
                        "MANUFACTURER: " + Build.MANUFACTURER + System.lineSeparator() +
                        "MODEL: " + Build.MODEL + System.lineSeparator() +
                        "BOARD: " + Build.BOARD + System.lineSeparator() +
                        "BOOTLOADER: " + Build.BOOTLOADER + System.lineSeparator() +
                        "BRAND: " + Build.BRAND + System.lineSeparator() +
                        "DEVICE: " + Build.DEVICE + System.lineSeparator() +
                        "DISPLAY: " + Build.DISPLAY + System.lineSeparator() +
                        "FINGERPRINT: " + Build.FINGERPRINT + System.lineSeparator() +
                        "HARDWARE: " + Build.HARDWARE + System.lineSeparator() +
                        "HOST: " + Build.HOST + System.lineSeparator() +
                        "PRODUCT: " + Build.PRODUCT + System.lineSeparator() +
                        "ID: " + Build.ID + System.lineSeparator() +
                        "TAGS: " + Build.TAGS + System.lineSeparator() +
                        "TYPE: " + Build.TYPE + System.lineSeparator() +
                        "UNKNOWN: " + Build.UNKNOWN + System.lineSeparator() +
                        "TIME: " + Build.TIME + System.lineSeparator() +
                        "USER: " + Build.USER + System.lineSeparator()
            );
        }

        /**
         * Log tag that initialize uses.
         */
        val tag: String = "LibraryGlobals"
    }
}
