/*
 * Logs a debug message once SMS user-consent listening has started; the result carries no value.
 */
package com.aldatix.main.activity

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener

object SmsSuccessListener : OnSuccessListener<Void?> {
    override fun onSuccess(result: Void?) {
        Log.d("my_test", "LISTENING_SUCCESS")
    }

}
