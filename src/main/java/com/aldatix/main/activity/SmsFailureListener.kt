/*
 * Logs a debug message when starting SMS user-consent listening fails; the exception itself is not
 * used.
 */
package com.aldatix.main.activity

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

object SmsFailureListener : OnFailureListener {
    override fun onFailure(exception: java.lang.Exception) {
        Log.d("my_test", "LISTENING_FAILURE")
    }
}
