package com.aldatix.common.extensions.preferences

import com.aldatix.prefs.SettingsStore

/**
 * Reads a stored string, or "" when the key was never written.
 */
fun SettingsStore.getString(key: String): String? = getString(key, "")
