package com.aldatix.main.receivers

import android.content.Context
import android.content.Intent

/**
 * Result of an SMS User Consent request, as SmsBroadcastReceiver reports it.
 */
interface ResultReceiverCallback {
    fun onSuccess(intent: Intent?, context: Context?)

    fun onFailure()
}
