/*
 * Wraps the app's server calls for orders, invoices, print jobs and signature uploads, and turns
 * each reply into models or message text for a caller-supplied completion callback. Most methods
 * build a relative path and send it through ConnectionManager with a Volley success listener and
 * an error listener, and both listeners parse the reply with BaseResponse.parseFrom. A result
 * counts as success only when isSuccess is set and responseBody is non-null. Otherwise the caller
 * receives the server's userMessage as error text, and in the error listener also the VolleyError.
 * The only shared state is uploadDelegate; the PDF download chains into a private call that
 * reports the print job back.
 */
package com.aldatix.managers

import android.content.Context
import com.android.volley.Response
import com.android.volley.VolleyError
import com.baktat.blgstuttgart.R
import com.aldatix.EdafApplication
import com.aldatix.models.BaseResponse
import com.aldatix.models.OrderChallenge
import com.aldatix.models.PostedHeader
import com.aldatix.models.PostedHeaderDocumentType
import com.aldatix.models.PostedLine
import com.aldatix.models.PrintJob
import com.aldatix.shared.utils.KotlinUtils
import com.aldatix.shared.utils.WHFormatter
import com.google.gson.JsonObject
import net.gotev.uploadservice.MultipartUploadRequest
import net.gotev.uploadservice.ServerResponse
import net.gotev.uploadservice.UploadInfo
import net.gotev.uploadservice.UploadNotificationConfig
import net.gotev.uploadservice.UploadStatusDelegate
import org.json.JSONObject
import java.util.Date

class ApiRequest {
    /** uploadservice holds the delegate only weakly; this keeps it alive until the upload reports. */
    private var uploadDelegate: UploadStatusDelegate? = null

    /**
     * Sends the sales header with a PUT to "orders". On success the first callback argument
     * carries the server's userMessage as confirmation text; the body's content is only checked
     * for being non-null and is never read.
     */
    fun createOrder(salesHeaderJson: JSONObject, completion: (message: String?, userErrorMessage: String?, error: VolleyError?) -> Unit) {
        ConnectionManager.putRequest("orders", salesHeaderJson, Response.Listener { response ->

            val baseResponse = BaseResponse.parseFrom(response)
            // Both checks are needed: a reply flagged successful but with no body still takes the
            // else branch and reports userMessage as an error.
            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                completion(baseResponse.userMessage, null, null)
            } else {
                completion(null, baseResponse.userMessage, null)
            }
        },
                Response.ErrorListener { error ->
                        val baseResponse = BaseResponse.parseFrom(error)
                        completion(null, baseResponse.userMessage, error)
                })
    }

    /**
     * GETs "printJobs" and expects the body to be a JSON array. The callback has no VolleyError
     * argument, so a network failure and a server refusal reach the caller only as message text.
     */
    fun getDocumentListToPrint(completion: (printList: List<PrintJob>?, userErrorMessage: String?) -> Unit) {
        ConnectionManager.getRequest("printJobs", Response.Listener { response ->
            val baseResponse = BaseResponse.parseFrom(response)
            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                // Gson's asJsonArray throws IllegalStateException when the body is an object or a
                // primitive, so the server must send an array here.
                val responseBodyArray = baseResponse.responseBody!!.asJsonArray
                completion(PrintJob.parseAsList(responseBodyArray), null)
            } else {
                completion(null, baseResponse.userMessage)
            }
        },
                Response.ErrorListener { error ->
                    val baseResponse = BaseResponse.parseFrom(error)
                    completion(null, baseResponse.userMessage)
                })
    }

    /**
     * documentId selects the PDF and names the stored file, while id names the print job reported
     * afterwards. For example, documentId "A1" with type 2 requests "printJobs/A1/pdf?type=2". The
     * caller gets no result, and the empty error listener drops failures.
     */
    fun downloadPrintJobPdf(id: String, documentId: String, documentType: Int) {
        val path = "printJobs/$documentId/pdf?type=$documentType"
        val params = HashMap<String, String>()
        params["Cache-Control"] = "no-cache"
        params["Content-Type"] = "application/pdf"

        // Stores the downloaded PDF, then reports the print job to the server
        ConnectionManager.requestBytes(path, params, Response.Listener {
            response -> KotlinUtils.preparePdfFile(response, documentId)
            // Runs only after preparePdfFile returns, so a job is reported only once its bytes
            // have been handed over for storage. If preparePdfFile throws, no report is sent.
            updateDocument(id)
        }, Response.ErrorListener { _ ->
        })
    }

    /**
     * The invoice kind goes in the "type" query parameter, the same name sendInvoiceMail uses.
     */
    fun getInvoiceDetails(customerId: String, invoiceId: String, invoiceType: Int, completion: (postedLineList: List<PostedLine>?, userErrorMessage: String?, error: VolleyError?) -> Unit) {
        ConnectionManager.getRequest("customers/$customerId/invoices/$invoiceId?type=$invoiceType", Response.Listener { response ->
            val baseResponse = BaseResponse.parseFrom(response)
            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val responseBodyArray = baseResponse.responseBody!!.asJsonArray
                completion(PostedLine.parseAsList(responseBodyArray), null, null)
            } else {
                completion(null, baseResponse.userMessage, null)
            }
        },
                Response.ErrorListener { error ->
                    val baseResponse = BaseResponse.parseFrom(error)
                    completion(null, baseResponse.userMessage, error)
                })
    }

    /**
     * Here the same kind of int goes in "status" rather than "type". For example, customer "C7"
     * with 1 requests "customers/C7/invoices?status=1".
     */
    fun getInvoices(customerId: String, invoiceType: Int, completion: (postedHeaderList: List<PostedHeader>?, userErrorMessage: String?, error: VolleyError?) -> Unit) {
        ConnectionManager.getRequest("customers/" + customerId + "/invoices" + "?status=" + invoiceType, Response.Listener { response ->
            val baseResponse = BaseResponse.parseFrom(response)
            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val responseBodyArray = baseResponse.responseBody!!.asJsonArray
                val parsedList = PostedHeader.parseAsList(responseBodyArray)
                // Tags each header as an invoice so that callers can tell it from order headers in
                // shared lists. If parseAsList returns null, ?. skips the tagging and completion
                // receives null with both error values null.
                parsedList?.forEach {
                    it.postedHeaderDocumentType = PostedHeaderDocumentType.TypeInvoice
                }
                completion(parsedList, null, null)
            } else {
                completion(null, baseResponse.userMessage, null)
            }
        },
                Response.ErrorListener { error ->
                    val baseResponse = BaseResponse.parseFrom(error)
                    completion(null, baseResponse.userMessage, error)
                })
    }

    /**
     * Same reply handling as getInvoiceDetails, but it uses no type parameter in the path.
     */
    fun getOrderDetails(customerId: String, orderId: String, completion: (postedLineList: List<PostedLine>?, userErrorMessage: String?, error: VolleyError?) -> Unit) {
        ConnectionManager.getRequest("customers/" + customerId + "/orders/" + orderId, Response.Listener { response ->
            val baseResponse = BaseResponse.parseFrom(response)
            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val responseBodyArray = baseResponse.responseBody!!.asJsonArray
                completion(PostedLine.parseAsList(responseBodyArray), null, null)
            } else {
                completion(null, baseResponse.userMessage, null)
            }
        },
                Response.ErrorListener { error ->
                    val baseResponse = BaseResponse.parseFrom(error)
                    completion(null, baseResponse.userMessage, error)
                })
    }

    /**
     * Mirrors getInvoices, except that the headers are tagged as orders.
     */
    fun getOrdersByCustomer(customerId: String, completion: (postedHeaderList: List<PostedHeader>?, userErrorMessage: String?, error: VolleyError?) -> Unit) {
        ConnectionManager.getRequest("customers/$customerId/orders", Response.Listener { response ->
            val baseResponse = BaseResponse.parseFrom(response)
            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val responseBodyArray = baseResponse.responseBody!!.asJsonArray
                val parsedList = PostedHeader.parseAsList(responseBodyArray)
                parsedList?.forEach {
                    it.postedHeaderDocumentType = PostedHeaderDocumentType.TypeOrder
                }
                completion(parsedList, null, null)
            } else {
                completion(null, baseResponse.userMessage, null)
            }
        },
                Response.ErrorListener { error ->
                    val baseResponse = BaseResponse.parseFrom(error)
                    completion(null, baseResponse.userMessage, error)
                })
    }

    /**
     * The date goes in the query as zero-padded year-month-day via WHFormatter.
     */
    fun getOrdersByDate(sendDate: Date, completion: (postedHeaderList: List<PostedHeader>?, userErrorMessage: String?, error: VolleyError?) -> Unit) {
        ConnectionManager.getRequest("salesperson/orders?sendDate=" + WHFormatter.dateToString(sendDate, "yyyy-MM-dd"), Response.Listener { response ->
            val baseResponse = BaseResponse.parseFrom(response)
            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val responseBodyArray = baseResponse.responseBody!!.asJsonArray
                val parsedList = PostedHeader.parseAsList(responseBodyArray)

                // Unlike the other list methods, a null list from parseAsList throws
                // NullPointerException here inside the listener, and the callback is never
                // invoked.
                if (parsedList!!.isNotEmpty()) {
                    parsedList.forEach {
                        it.postedHeaderDocumentType = PostedHeaderDocumentType.TypeOrder
                    }
                    completion(parsedList, null, null)
                } else {
                    // Reached only when the list is empty, so size is always 0 and the text is "0"
                    // followed by a space and the translation of "SentOrders". The empty result is
                    // delivered as an error message, not as an empty list.
                    val errorMessage = String.format("%1d %s", parsedList.size, TranslationManager.translate("SentOrders"))
                    completion(null, errorMessage, null)
                }
            } else {
                completion(null, baseResponse.userMessage, null)
            }
        },
                Response.ErrorListener { error ->
                    val baseResponse = BaseResponse.parseFrom(error)
                    completion(null, baseResponse.userMessage, error)
                })
    }

    /**
     * Takes the same kind of JSON as createOrder but uses "orders/preValidate" and answers with a
     * parsed OrderChallenge list instead of a message.
     */
    fun preValidateOrder(salesHeaderJson: JSONObject, completion: (orderChallengeList: List<OrderChallenge>?, userErrorMessage: String?, error: VolleyError?) -> Unit) {
        ConnectionManager.putRequest("orders/preValidate", salesHeaderJson, Response.Listener { response ->

            val baseResponse = BaseResponse.parseFrom(response)
            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val responseBodyArray = baseResponse.responseBody!!.asJsonArray
                val parsedList = OrderChallenge.parseAsList(responseBodyArray)
                completion(parsedList, null, null)
            } else {
                completion(null, baseResponse.userMessage, null)
            }
        },
                Response.ErrorListener { error ->
                    val baseResponse = BaseResponse.parseFrom(error)
                    completion(null, baseResponse.userMessage, error)
                })
    }

    /**
     * Sent as a GET. As in createOrder, success hands the server's userMessage back as the first
     * argument.
     */
    fun sendInvoiceMail(customerId: String, invoiceId: String, invoiceType: Int, completion: (message: String?, userErrorMessage: String?, error: VolleyError?) -> Unit) {
        ConnectionManager.getRequest("customers/$customerId/invoices/$invoiceId/sendMail?type=$invoiceType", Response.Listener { response ->
            val baseResponse = BaseResponse.parseFrom(response)
            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                completion(baseResponse.userMessage, null, null)
            } else {
                completion(null, baseResponse.userMessage, null)
            }
        },
                Response.ErrorListener { error ->
                    val baseResponse = BaseResponse.parseFrom(error)
                    completion(null, baseResponse.userMessage, error)
                })
    }

    /**
     * Uploads the file at signatureFilePath in the multipart field "File", together with the
     * parameter optype=1 and the stored access token as Authorization, to the base URL plus
     * "upload". On success the callback receives the "url" string from the reply body.
     */
    fun uploadSignature(signatureFilePath: String, completion: (url: String?, userErrorMessage: String?) -> Unit) {
        val uploadRequest = MultipartUploadRequest(EdafApplication.getInstance(), ConnectionManager.getBaseUrl() + "upload")
                .addFileToUpload(signatureFilePath, "File")
                .addParameter("optype", "1")
                .addHeader("Authorization", ConnectionManager.getAccessToken())

        // configure the notification
        val notificationConfig = UploadNotificationConfig()
        notificationConfig.setIconForAllStatuses(R.drawable.logo)

        uploadRequest.setNotificationConfig(notificationConfig)
        // Allows up to 2 retries after the first failed attempt before onError fires.
        uploadRequest.setMaxRetries(2)
        // The delegate is stored in uploadDelegate before startUpload runs, so the strong
        // reference exists before any status can arrive. A second call on the same instance
        // replaces it.
        uploadRequest.setDelegate(object : UploadStatusDelegate {
            override fun onCompleted(context: Context?, uploadInfo: UploadInfo?, serverResponse: ServerResponse?) {
                val response = serverResponse?.bodyAsString
                val baseResponse = BaseResponse.parseFrom(response)
                if (baseResponse.isSuccess) {
                    // The as? cast yields null when the body is an array or missing, so completion
                    // then gets a null url and a null error together.
                    val responseBodyElement = baseResponse.responseBody as? JsonObject
                    val urlString = responseBodyElement?.get("url")?.asString
                    completion(urlString, null)

                } else {
                    completion(null, baseResponse.userMessage)
                }
            }

            // serverResponse may be null when no reply arrived, and then parseFrom receives null.
            // The exception is not passed on, so only userMessage reaches the caller.
            override fun onError(context: Context?, uploadInfo: UploadInfo?, serverResponse: ServerResponse?, exception: Exception?) {
                val response = serverResponse?.bodyAsString
                val baseResponse = BaseResponse.parseFrom(response)
                completion(null, baseResponse.userMessage)
            }

            // Progress is ignored; the caller hears only the final outcome.
            override fun onProgress(context: Context?, uploadInfo: UploadInfo?) {}

            override fun onCancelled(context: Context?, uploadInfo: UploadInfo?) {
                // This fixed English text does not go through TranslationManager, unlike the
                // empty-list message in getOrdersByDate.
                completion(null, "Upload cancelled.")
            }
        }.also { uploadDelegate = it }).startUpload()
    }

    /**
     * Sends a DELETE with an empty JSON object body to "printJobs/<id>/update". Both listeners are
     * empty, so neither success nor failure is visible to anyone.
     */
    private fun updateDocument(id: String) {
        ConnectionManager.deleteRequest("printJobs/$id/update", JSONObject(), Response.Listener { }, Response.ErrorListener {})
    }
}
