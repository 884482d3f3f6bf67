/*
 * Wraps one private `SharedPreferences` file with typed getters and setters. Every write is
 * committed through `apply`, and doubles are kept as floats.
 */
package com.aldatix.prefs

import android.content.Context
import android.content.SharedPreferences

class SettingsStore(context: Context, appId: String, prefsName: String?) {
    private val prefs: SharedPreferences

    init {
        // Without an explicit name, the file is derived from the app id
        val name = prefsName ?: ("el_$appId")
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    fun getString(key: String, def: String = ""): String? {
        return prefs.getString(key, def)
    }

    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun getInt(key: String, ifNull: Int): Int {
        return prefs.getInt(key, ifNull)
    }

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun getDouble(key: String): Double {
        // Values go through float storage, so a double read back can lose precision, and a missing
        // key reads as 0.0.
        return prefs.getFloat(key, 0f).toDouble()
    }

    fun putDouble(key: String, value: Double?) {
        // A null value leaves any previously stored value in place instead of removing it.
        if (value != null) {
            prefs.edit().putFloat(key, value.toFloat()).apply()
        }
    }
}
