/*
 * Listens for SMS Retriever broadcasts and passes the outcome to smsBroadcastReceiverListener. On
 * success it hands over the consent intent from the extras together with the context. On a network
 * error, an unconnected API or a timeout it reports failure and logs the case. Broadcasts with
 * other actions or other status codes produce no callback.
 */
package com.aldatix.main.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SmsBroadcastReceiver : BroadcastReceiver() {

    /**
     * Results that arrive while this is null are dropped without notice, so it has to be set
     * before the broadcast comes in.
     */
    var smsBroadcastReceiverListener: ResultReceiverCallback? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent?.action) {
            val extras = intent.extras
            val smsRetrieverStatus = extras?.get(SmsRetriever.EXTRA_STATUS) as Status

            when (smsRetrieverStatus.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    // Intent that asks the user for consent to read the received SMS
                    val consentIntent = extras!!.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                    // The context is passed along with the consent intent so the listener can
                    // start it. getParcelable returns null when the extra is missing.
                    smsBroadcastReceiverListener?.onSuccess(consentIntent, context)
                }
                CommonStatusCodes.NETWORK_ERROR -> {
                    smsBroadcastReceiverListener?.onFailure()
                    Log.d("my_test", "network error")
                }
                CommonStatusCodes.API_NOT_CONNECTED -> {
                    smsBroadcastReceiverListener?.onFailure()
                    Log.d("my_test", "api nt connected")
                }
                CommonStatusCodes.TIMEOUT -> {
                    smsBroadcastReceiverListener?.onFailure()
                    Log.d("my_test", "time out")
                }
            }
        }
    }
}
