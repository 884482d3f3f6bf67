/*
 * Runs the two-factor verification screen. onCreate reads a challenge JSON from the
 * "2FCResponseBody" extra, shows its message, starts a countdown to its expiry and begins SMS User
 * Consent listening. A SmsRetriever broadcast delivers a consent intent that is launched for a
 * result, and the returned SMS text fills the code field. Verify sends the code with the
 * challenge's userId and returns the server response to the caller. Resend asks for a new code,
 * then restarts listening, the receiver and the timer; onDestroy releases the timer and the
 * receiver.
 */
package com.aldatix.main.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import com.aldatix.EdafApplication
import com.aldatix.base.BaseActivity
import com.aldatix.customprice.VerificationBinding
import com.aldatix.main.receivers.ResultReceiverCallback
import com.aldatix.main.receivers.SmsBroadcastReceiver
import com.aldatix.managers.ConnectionManager
import com.aldatix.managers.DialogManager
import com.aldatix.managers.TranslationManager
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.WHFormatter
import com.google.android.gms.auth.api.phone.SmsRetriever
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

class VerificationActivity : BaseActivity() {
    /**
     * Sent as clientType in resend requests.
     */
    private var clientType = "ANDROIDPHONE"



    //SMSC Vars
    private lateinit var smsBroadcastReceiver: SmsBroadcastReceiver
    /**
     * Ties the consent dialog's result back to onActivityResult.
     */
    private val SMS_CONSENT_REQUEST = 100


    private lateinit var binding: VerificationBinding
    /**
     * Challenge JSON; its userId is read by both verify and resend.
     */
    private lateinit var responseBody: JSONObject
    /**
     * Expiry in seconds since the epoch, because diffTimeForCounter multiplies it by 1000.
     */
    private var expiresAt: Long = 0
    /**
     * Milliseconds remaining, lowered by 1000 on each tick and shown by updateTimer.
     */
    private var left: Long = 0
    private lateinit var countDownTimer : CountDownTimer

    private fun prepareUITranslation() {
        binding.screenTitleText.text = TranslationManager.translate("VerifyYourAccount")
        binding.verifyButton.text = TranslationManager.translate("Verify")
        binding.resendButton.text = TranslationManager.translate("Resend")
    }

    private fun registerToSmsBroadcastReceiver() {
        // Each call creates a new receiver and overwrites the field, so the previous one must be
        // unregistered first, as resend does.
        smsBroadcastReceiver = SmsBroadcastReceiver().apply {
            smsBroadcastReceiverListener = object : ResultReceiverCallback {
                override fun onSuccess(intent: Intent?, context: Context?) {
                    // Start activity to show consent dialog to user, only for an intent that
                    // targets this app and when called from the expected app
                    intent?.takeIf {
                        // The consent intent launches only when it carries no flags, its component
                        // (if any) belongs to this app, and the calling activity is of this app.
                        it.flags == 0
                                && it.component?.packageName?.equals(context?.packageName) ?: true
                                && it.component?.className?.let { className ->
                            context != null && className.startsWith(context.packageName)
                        } ?: true
                                && callingActivity?.packageName.equals(context?.packageName)
                    }?.let {
                        // The outcome comes back in onActivityResult under SMS_CONSENT_REQUEST.
                        startActivityForResult(intent, SMS_CONSENT_REQUEST);
                    }


                }

                override fun onFailure() {
                }
            }
        }

        val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        // Passing SmsRetriever.SEND_PERMISSION limits delivery to senders that hold that
        // permission, which Google Play services does.
        registerReceiver(smsBroadcastReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null)
    }

    private fun resend() {
        dialogManager.showProgress()
        val requestBody = JSONObject()
        try {
            requestBody.put("userId", responseBody.getString("userId"))
            requestBody.put("language", EdafApplication.getSelectedLanguage())
            requestBody.put("appCode", AppUtils.getAppCode())
            requestBody.put("version", "3.15.5")
            requestBody.put("clientType", clientType)
            requestBody.put("clientModel", AppUtils.deviceName)
        } catch (e: JSONException) {
            dialogManager.showError(TranslationManager.translate("GeneralError"))
        }

        ConnectionManager.putRequest(
            "Account/generateNewAuthCode",
            requestBody,
            { response ->
                dialogManager.dismissDialog()
                checkResponse(response)
                if (checkResponse(response)) {
                    val body = response.getJSONObject("responseBody")
                    // Listening and the countdown restart only when the reply carries a new
                    // twoFactorChallenge.
                    if (body.has("twoFactorChallenge")) {
                        startSmsUserConsent()
                        try {
                            // The receiver may already be unregistered after a consent result; the
                            // exception that follows is logged and ignored.
                            unregisterReceiver(smsBroadcastReceiver)
                        } catch (e: Exception) {
                            Log.d("my_test", "" + e.message)
                        }
                        registerToSmsBroadcastReceiver();
                        // This local shadows the field, so the field keeps the first challenge's
                        // expiry.
                        val expiresAt = body.getJSONObject("twoFactorChallenge").getLong("expiresAt")
                        startTimer(diffTimeForCounter(expiresAt))
                        binding.resendButton.visibility = View.GONE
                    }
                }
            },
            conSessionErrorListener
        )
    }

    /**
     * Listening ends after a single SMS, so it must be started again for every new code. Passing
     * null does not filter by sender.
     */
    private fun startSmsUserConsent() {

        //Get an instance of SmsRetrieverClient, used to start listening for a matching
        //SMS message.
        SmsRetriever.getClient(this)
            // Starts SmsRetriever, which waits for ONE matching SMS message. The matching SMS
            // message will be sent via a Broadcast Intent with action
            // SmsRetriever#SMS_RETRIEVED_ACTION.
            .startSmsUserConsent(null /* or phone number for verification */)
            .addOnSuccessListener(SmsSuccessListener )
            .addOnFailureListener(SmsFailureListener)
    }

    private fun startTimer(leftTime : Long) {
        // The resend button stays hidden until left reaches zero.
        binding.resendButton.visibility = View.GONE
        this.left = leftTime
        // The timer runs for left milliseconds and ticks each second, but the display uses the
        // field left rather than millisUntilFinished.
        countDownTimer = object : CountDownTimer(left, 1000) {
            override fun onFinish() {
                // If onFinish fires while left is still above zero, a new timer runs for the
                // remainder, so the count reaches zero.
                if (left != 0.toLong()) {
                    countDownTimer.cancel()
                    startTimer(left)
                } else {
                    binding.resendButton.visibility = View.VISIBLE
                    stopTimer()
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                left -= 1000
                updateTimer()
                // left always starts as a multiple of 1000, so it hits zero exactly. For example,
                // 185000 reaches zero after 185 ticks.
                if (left == 0.toLong()) {
                    binding.resendButton.visibility = View.VISIBLE
                    stopTimer()
                }
            }

        }.start()
    }

    private fun stopTimer() {
        countDownTimer.cancel()
    }

    private fun updateTimer() {
        // Example: left 125000 gives minutes 2 and seconds 5, shown as "2:05".
        val minutes : Long = this.left / 60000
        val seconds = this.left % 60000 / 1000
        var timeLeftText = minutes.toString() + ":"
        if (seconds < 10) timeLeftText += "0"
        timeLeftText += seconds
        binding.timeText.text = timeLeftText
    }

    private fun verify() {
        val authCode = binding.authenticationCodeEdit.text.toString()
        // A blank or whitespace-only entry shows a toast and sends nothing; a non-blank entry is
        // sent untrimmed.
        if (authCode.trim().isEmpty()) {
            DialogManager.showToast(TranslationManager.translate("PleaseEnterVerificationCode"))
            return
        }

        dialogManager.showProgress()

        val requestBody = JSONObject()
        try {
            requestBody.put("authenticationCode", authCode)
            requestBody.put("userId", responseBody.getString("userId"))
            requestBody.put("language", EdafApplication.getSelectedLanguage())
            requestBody.put("appCode", AppUtils.getAppCode())
        } catch (e: JSONException) {
            dialogManager.showError(TranslationManager.translate("GeneralError"))
        }

        ConnectionManager.putRequest(
            "Account/verifyTwoFactorAuthToken",
            requestBody,
            { response ->
                dialogManager.dismissDialog()
                if (checkResponse(response)) {
                    // The activity's own launch intent, with the response added, is handed back to
                    // the caller.
                    intent.putExtra("VerificationResponse",response.toString())
                    setResult(RESULT_OK,intent)
                    stopTimer()
                    finish()
                }
            },
            conSessionErrorListener
        )
    }

    @SuppressLint("SimpleDateFormat")
    fun diffTimeForCounter(expiresAt: Long): Long {
        // Only the time of day is compared, in the device time zone, so any difference in date is
        // dropped. The difference is split as hours:minutes:seconds, and only minutes and seconds
        // count.
        val sdf = SimpleDateFormat("HH:mm:ss")
        val endTime = sdf.format(Date(expiresAt * 1000).time)
        val d = Date()
        val startTime = sdf.format(d)
        val time = WHFormatter.timeDiff(endTime, startTime)
        val parseTime = time.split(":")
        // Example: a difference of 0:02:30 gives 2*60000 + 30*1000 = 150000, returned as 155000.
        var totalTime = parseTime[1].toInt() * 60000 + parseTime[2].toInt() * 1000

        // When the hour part is negative, a fixed count replaces the computed one.
        if(parseTime[0].toInt() < 0) return 185000 // 180000 + 5000 --> 3min + 5sec

        return (totalTime + 5000).toLong()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are left to the superclass.
        if (requestCode == SMS_CONSENT_REQUEST) {
            if (resultCode == RESULT_OK && data != null) {
                try {
                    // Consent covers a single SMS, so the receiver is dropped here; resend
                    // registers it again.
                    unregisterReceiver(smsBroadcastReceiver)
                }catch (e:Exception){
                    Log.d("my_test", "" + e.message)
                }
                // The code is read as the text between the first and second ": ". For example,
                // "Your code: 482913" fills in "482913", while a message without ": " leaves the
                // field unchanged.
                val message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)?.split(": ")
               if(message != null && message.size > 1 && message[1].isNotEmpty())
                   binding.authenticationCodeEdit.setText(message[1])
            } else {
                // On denial or missing data, the field is left for the user to fill in.
                Log.d("my_test", "Consent denied. User can type OTC manually.")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = VerificationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (intent.hasExtra("2FCResponseBody")) {
            // The extra supplies the message, expiresAt and userId that are read below and in
            // verify and resend.
            responseBody = JSONObject(intent.getStringExtra("2FCResponseBody")!!)
        } else {
            finish()
        }

        prepareUITranslation()
        binding.messageText.text = responseBody.getString("message")
        binding.authenticationCodeEdit.requestFocus()
        expiresAt = responseBody.getLong("expiresAt")
        startTimer(diffTimeForCounter(expiresAt))
        binding.verifyButton.setOnClickListener { verify() }
        binding.resendButton.setOnClickListener { resend() }
        startSmsUserConsent();
        registerToSmsBroadcastReceiver();
    }

    override fun onDestroy() {
        // The timer is cancelled only if it was started. Unregistering is guarded because a
        // consent result may already have removed the receiver.
        if (::countDownTimer.isInitialized) countDownTimer.cancel()
        try {
            unregisterReceiver(smsBroadcastReceiver)
        }catch (e:Exception){
            Log.d("my_test", "" + e.message)
        }
        super.onDestroy()
    }
}
