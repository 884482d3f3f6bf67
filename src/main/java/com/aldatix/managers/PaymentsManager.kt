/*
 * Sends payment and invoice requests through ConnectionManager and passes each parsed BaseResponse
 * to a caller-supplied completion. Every request method builds the same pair of Volley listeners.
 * On a successful response with a body, the message and error are null. On a response without
 * success or without a body, the server's userMessage is passed. On a network error, both the
 * message and the VolleyError are passed. All completions go through completionCaller, so none run
 * after deInit. The class also hands HTML documents to Android printing through a WebView, or
 * starts the Zebra printer selection screen.
 */
package com.aldatix.managers

import android.content.Context
import android.content.Intent
import android.os.Build
import android.webkit.WebView

import androidx.core.content.ContextCompat

import com.android.volley.Response
import com.android.volley.VolleyError
import com.aldatix.models.BaseResponse
import com.aldatix.models.PaymentHeader
import com.aldatix.payment.activity.ZEBRAPrinterSelectionActivity
import com.aldatix.shared.utils.WHFormatter

import java.util.Date

import org.json.JSONObject

class PaymentsManager {

    /**
     * Once false, it stays false for this instance, because nothing sets it back to true.
     */
    private var isAlive = true

    /**
     * The only path to a completion. It drops the call when the owner has already called deInit,
     * such as a screen that has gone away.
     */
    private fun completionCaller(response: BaseResponse, message: String?, error: VolleyError?,
                                 completion: ((BaseResponse, String?, VolleyError?) -> Unit), ) {
        if (isAlive) {
            completion(response, message, error)
        }
    }

    /**
     * Stops every later completion from running. Requests already sent still run, but their
     * results are thrown away.
     */
    fun deInit() {
        isAlive = false
    }

    fun getOpenInvoices(customerId: String, completion: (BaseResponse, String?, VolleyError?) -> Unit) {
        val listener: Response.Listener<JSONObject> = object: Response.Listener<JSONObject> {
            override fun onResponse(jsonResponse: JSONObject) {
                val response = BaseResponse.parseFrom(jsonResponse)
                // A response reported as successful but with a null body is treated like a failure
                // and gets the server's userMessage.
                if (response.isSuccess && (response.responseBody != null)) {
                    completionCaller(response, null, null, completion)
                } else {
                    completionCaller(response, response.userMessage, null, completion)
                }
            }
        }

        val errorListener: Response.ErrorListener = object: Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                // BaseResponse is built from the error too, so callers always receive a response
                // object alongside the error.
                val response = BaseResponse.parseFrom(error)
                completionCaller(response, response.userMessage, error, completion)
            }
        }
        // status=1 is passed to the server unchanged; its meaning is set on the server side.
        ConnectionManager.getRequest("customers/$customerId/invoices?status=1", listener, errorListener)
    }

    fun getPaymentDocumentFromServerFor(customerId: String, paymentId: Int, printType: Int, completion: (BaseResponse, String?, VolleyError?) -> Unit) {

        val listener: Response.Listener<JSONObject> = object: Response.Listener<JSONObject> {
            override fun onResponse(json: JSONObject) {
                val response = BaseResponse.parseFrom(json)
                if (response.isSuccess && (response.responseBody != null)) {
                    completionCaller(response, null, null, completion)
                } else {
                    completionCaller(response, response.userMessage, null, completion)
                }
            }
        }

        val errorListener: Response.ErrorListener = object: Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                val response = BaseResponse.parseFrom(error)
                completionCaller(response, response.userMessage, error, completion)
            }
        }
        // printType is forwarded unchanged as a query parameter.
        ConnectionManager.getRequest("customers/$customerId/payments/$paymentId" +
                "?printType=$printType", listener, errorListener)
    }

    fun getPaymentHistories(date: Date, completion: (BaseResponse, String?, VolleyError?) -> Unit) {
        // Only the day part is sent, formatted as yyyy-MM-dd, so the time within the day is
        // ignored.
        val dateStr = WHFormatter.dateToString(date, "yyyy-MM-dd");

        val listener: Response.Listener<JSONObject> = object: Response.Listener<JSONObject> {
            override fun onResponse(jsonResponse: JSONObject) {
                val response = BaseResponse.parseFrom(jsonResponse)
                if (response.isSuccess && (response.responseBody != null)) {
                    completionCaller(response, null, null, completion)
                } else {
                    completionCaller(response, response.userMessage, null, completion)
                }
            }
        }

        val errorListener: Response.ErrorListener = object: Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                val response = BaseResponse.parseFrom(error)
                completionCaller(response, response.userMessage, error, completion)
            }
        }

        ConnectionManager.getRequest("salesperson/payments?postingDate=$dateStr",
            listener, errorListener)
    }

    fun getPaymentHistoryFor(customerId: String, completion: (BaseResponse, String?, VolleyError?) -> Unit) {

        val listener: Response.Listener<JSONObject> = object: Response.Listener<JSONObject> {
            override fun onResponse(jsonResponse: JSONObject) {
                val response = BaseResponse.parseFrom(jsonResponse)
                if (response.isSuccess && (response.responseBody != null)) {
                    completionCaller(response, null, null, completion)
                } else {
                    completionCaller(response, response.userMessage, null, completion)
                }
            }
        }

        val errorListener: Response.ErrorListener = object: Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                val response = BaseResponse.parseFrom(error)
                completionCaller(response, response.userMessage, error, completion)
            }
        }
        ConnectionManager.getRequest("customers/$customerId/payments", listener, errorListener)
    }

    fun sendPaymentToServer(customerId: String, paymentHeader: PaymentHeader, printType: Int, completion: (BaseResponse, String?, VolleyError?) -> Unit) {
        val listener: Response.Listener<JSONObject> = object: Response.Listener<JSONObject> {
            override fun onResponse(jsonResponse: JSONObject) {
                val response = BaseResponse.parseFrom(jsonResponse)
                if (response.isSuccess && (response.responseBody != null)) {
                    completionCaller(response, null, null, completion)
                } else {
                    completionCaller(response, response.userMessage, null, completion)
                }
            }
        }
        val errorListener: Response.ErrorListener = object: Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                val response = BaseResponse.parseFrom(error)
                completionCaller(response, response.userMessage, error, completion)
            }
        }

        // Uses PUT with the payment header's JSON as the body, on the same customer path that
        // getPaymentHistoryFor reads with GET.
        ConnectionManager.putRequest("customers/$customerId/payments?printType=$printType",
            paymentHeader.json, listener, errorListener)
    }

    /**
     * Loads the HTML into an off-screen WebView. Printing starts only when PrintingWebViewClient
     * sees the page finish loading. With a null context no WebView is created and the callback is
     * never invoked.
     */
    fun showPrinterScreenWithHtml(context: Context?, htmlString: String, callback: ((String?) -> Unit)?) {
        // LOLLIPOP is API level 21, the level from which
        // WebView.createPrintDocumentAdapter(String) is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var webView: WebView? = null
            if (context != null) {
                webView = WebView(context)
            }
            // The base URL lets the HTML refer to files in the app's assets folder by relative
            // path.
            webView?.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "UTF-8", null)
            webView?.setWebViewClient(PrintingWebViewClient(context, webView, callback))
        } else {
            callback?.invoke("Printing the document is not supported under Android 5.")
        }
    }

    /**
     * Passes the text to ZEBRAPrinterSelectionActivity under the STRING_TO_PRINT extra.
     */
    fun showZebraPrinterSelectionScreen(context: Context?, stringToPrint: String?, callback: ((String?) -> Unit)?) {
        if (context != null && stringToPrint != null) {
            val intent = Intent(context, ZEBRAPrinterSelectionActivity::class.java)
            intent.putExtra("STRING_TO_PRINT", stringToPrint)
            ContextCompat.startActivity(context, intent, null)
        }
        // Invoked with null in every case, even when the activity was not started because the
        // context or text was null.
        callback?.invoke(null)
    }
}
