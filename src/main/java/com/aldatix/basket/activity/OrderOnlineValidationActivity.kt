/*
 * Asks the server to pre-validate the current basket order, then either submits it at once or asks
 * the user to meet the returned challenges first. onCreate builds the UI with the date picker
 * hidden, and onResume starts validation once per activity instance. A RequestedShipmentDate
 * challenge shows the picker, bounded by its threshold date. Save checks the picked date against
 * the stored challenges and, if it passes, sends the sales header with that shipment date; success
 * returns RESULT_OK with the server message to the caller and finishes.
 */
package com.aldatix.basket.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import com.baktat.blgstuttgart.R
import com.aldatix.main.utils.AppAnalyticsTracker
import com.aldatix.managers.ApiRequest
import com.aldatix.managers.BasketManager
import com.aldatix.managers.BasketManagerCallback
import com.aldatix.managers.TranslationManager
import com.aldatix.models.OrderChallenge
import com.aldatix.shared.utils.AppUtils
import org.json.JSONObject

class OrderOnlineValidationActivity: com.aldatix.base.BaseActivity(){
    lateinit var infoTextView: TextView
    lateinit var datePicker: DatePicker
    lateinit var saveButton: com.google.android.material.button.MaterialButton
    /**
     * Guards validateOrder so the server check runs once per instance, not on every onResume.
     */
    private var validationStarted = false
    /**
     * Filled only when pre-validation returns challenges; while it is empty, Save sends without
     * any check.
     */
    private var challenges = listOf<OrderChallenge>()
    private val apiRequest = ApiRequest()



    /**
     * DatePicker months and Calendar months are both zero-based, so the values pass through
     * unchanged. calendar.set keeps the current time of day, so picking the threshold's own day
     * gives a time after that day's midnight, and validateEnteredData accepts it.
     */
    private fun getDateFromDatePicker(datePicker: DatePicker): java.util.Date {
        val day = datePicker.dayOfMonth
        val month = datePicker.month
        val year = datePicker.year

        val calendar = java.util.Calendar.getInstance()
        calendar.set(year, month, day)

        return calendar.time
    }

    private fun prepareUI() {
        infoTextView = findViewById(R.id.infoTextView)
        datePicker = findViewById(R.id.datePicker)
        // Until a threshold arrives, the picker cannot go earlier than today.
        val minimumDate = java.util.Calendar.getInstance().time

        datePicker.minDate = minimumDate.time // We will get threshold value from webservice

        datePicker.visibility = View.GONE
        saveButton = findViewById(R.id.saveButton)
        saveButton.text = TranslationManager.translate("Save")
        TranslationManager.applyButtonStyle(saveButton)
        saveButton.setOnClickListener(object: android.view.View.OnClickListener {
            override fun onClick(view: android.view.View) {
                AppAnalyticsTracker.trackAction("saveButtonPressed", pageName)
                sendToServer()
            }
        })
    }



    private fun sendToServer() {
        // A non-null message is the note of the first failing challenge, and it is shown instead
        // of sending.
        val errorMessage = validateEnteredData()
        if (errorMessage != null)
        {
            dialogManager.showMessage("", errorMessage)
        }
        else
        {
            dialogManager.showProgressMessage(TranslationManager.translate("SendingOrder"))

            val extraData = mutableMapOf<String, String>()

            // The chosen date travels as extra data under requestedShipmentDate, formatted with
            // AppUtils.dateFormat, only when a RequestedShipmentDate challenge showed the picker.
            if (datePicker.visibility == View.VISIBLE) {
                val selectedDate = getDateFromDatePicker(datePicker)

                val formattedDate = AppUtils.dateFormat.format(selectedDate)

                extraData["requestedShipmentDate"] = formattedDate
            }

            val salesHeader = BasketManager.salesHeader

            BasketManager.sendSalesHeaderToServer(salesHeader, extraData, object:
                BasketManagerCallback {
                override fun onSuccess(message: String?) {
                    dialogManager.dismissDialog()
                    val intent = Intent()
                    // A null server message becomes an empty string, so the caller always finds
                    // the extra.
                    intent.putExtra("responseMessage", message ?: "")
                    setResult(RESULT_OK, intent)
                    finish()
                }

                // On failure the activity stays open, so the user can press Save again.
                override fun onError(error: com.aldatix.managers.BasketManager.Error) {
                    dialogManager.dismissDialog()
                    dialogManager.showError(error.message)
                }
            }, conSessionErrorListener)
        }
    }




    private fun validateEnteredData(): String? {
        for (challenge in challenges) {
            // Only RequestedShipmentDate challenges are checked here; challenges with other names
            // never block sending.
            when (challenge.name) {
                "RequestedShipmentDate" -> {
                    val date = getDateFromDatePicker(datePicker)
                    val thresholdDate =
                        java.text.SimpleDateFormat("dd-MM-yyyy").parse(challenge.threshold)
                    if (date == null || date < thresholdDate) {
                        return challenge.note
                    }
                }
            }
        }
        return null
    }


    private fun validateOrder() {
        if (!validationStarted)
        {
            validationStarted = true
            // The header's JSON is parsed again into a JSONObject for the request.
            val lines = JSONObject(BasketManager.salesHeader.getJson(false).toString())
            dialogManager.showProgress()
            // A throwable is passed to the session error listener, and the callback then still
            // checks errorMessage; an error message is shown in infoTextView and nothing is sent.
            apiRequest.preValidateOrder(lines) { orderChallenges, errorMessage, throwable ->
                if(throwable != null){
                    conSessionErrorListener.onErrorResponse(throwable)
                }
                if (errorMessage != null)
                {
                    dialogManager.dismissDialog()
                    infoTextView.text = errorMessage
                }
                else
                {
                    dialogManager.dismissDialog()
                    if (orderChallenges != null && orderChallenges.size > 0) {
                        this.challenges = orderChallenges

                        for (challenge in challenges) {
                            if (challenge.name == "RequestedShipmentDate") {
                                datePicker.visibility = View.VISIBLE
                                val requestedShipmentDate =
                                    BasketManager.salesHeader.requestedShipmentDate
                                val thresholdDate = java.text.SimpleDateFormat("dd-MM-yyyy")
                                    .parse(challenge.threshold)

                                // Keeps the header's existing shipment date when it falls after
                                // the threshold and otherwise starts at the threshold, so the
                                // picker never opens on a day it forbids.
                                val dateToUse = if (requestedShipmentDate != null && requestedShipmentDate > thresholdDate) {
                                    requestedShipmentDate
                                } else {
                                    thresholdDate
                                }

                                val calendar = java.util.Calendar.getInstance()
                                calendar.time = dateToUse
                                datePicker.updateDate(
                                    calendar.get(java.util.Calendar.YEAR),
                                    calendar.get(java.util.Calendar.MONTH),
                                    calendar.get(java.util.Calendar.DAY_OF_MONTH)
                                )

                                // Raises the lower bound from today to the threshold date.
                                datePicker.minDate = thresholdDate.time
                                infoTextView.text = challenge.note ?: ""
                            }
                        }

                    }else{
                        // With no challenges the order is sent right away, without waiting for
                        // Save.
                        sendToServer()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_online_validation)
        prepareUI()
    }



    override fun onResume() {
        super.onResume()
        // Runs on every resume, but validationStarted lets only the first call reach the server.
        validateOrder()
    }
}
