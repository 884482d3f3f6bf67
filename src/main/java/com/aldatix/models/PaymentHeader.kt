/*
 * Payment header read from a JSON array through Gson and written out as a JSON body. Both
 * directions use the same date pattern for postingDate.
 */
package com.aldatix.models

import com.aldatix.shared.utils.WHFormatter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class PaymentHeader : Serializable {
    var id: Int = 0

    var paymentCompanyInfo: PaymentCompany? = null

    var customerId: String = ""

    @SerializedName("postingDate")
    var date: Date = Date()

    var paymentLines: List<PaymentLine> = mutableListOf()

    /**
     * Built anew on each access. It leaves out id, paymentCompanyInfo and customerId, so the body
     * carries only paymentLines and postingDate.
     */
    val json: JSONObject get() {
        val jsonObject = JSONObject()

        jsonObject.apply {
            // Gson's string output is reparsed by org.json so the lines nest as an array, not as a
            // quoted string.
            put("paymentLines", JSONArray(Gson().toJson(paymentLines)))
            put("postingDate", WHFormatter.dateToString(date, "yyyy-MM-dd'T'HH:mm:ss"))
        }
        return jsonObject
    }

    companion object {
        @JvmStatic
        fun parseAsList(responseBody: JsonArray): List<PaymentHeader> =
                GsonBuilder().apply {
                    setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    serializeNulls()
                }.create().fromJson<List<PaymentHeader>>(responseBody, object : TypeToken<List<PaymentHeader>>() {}.type) ?: mutableListOf()
    }
}
