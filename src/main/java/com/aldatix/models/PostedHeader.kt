/*
 * Read-only posted document header with its sales lines, parsed from a server JSON array through
 * Gson. The @SerializedName keys bind JSON fields to properties, so the key salesLines fills lines
 * and id fills postedHeaderId. parseAsList then sets the document type, which no JSON field
 * carries.
 */
package com.aldatix.models

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

data class PostedHeader(
        @SerializedName("id")
        val postedHeaderId: String,
        @SerializedName("type")
        val type: Int,
        @SerializedName("postingDate")
        val date: Date?,
        @SerializedName("amount")
        val amount: BigDecimal,
        @SerializedName("vatAmount")
        val vatAmount: BigDecimal,
        @SerializedName("grossAmount")
        val grossAmount: BigDecimal,
        @SerializedName("discount")
        val discount: BigDecimal,
        @SerializedName("discountAmount")
        val discountAmount: BigDecimal,
        @SerializedName("remainingAmount")
        val remainingAmount: BigDecimal,
        @SerializedName("customerId")
        val customerId: String,
        @SerializedName("comment")
        val comment: String,
        @SerializedName("statusDescriptionKey")
        val statusDescriptionKey: String,
        @SerializedName("salesLines")
        val lines: List<PostedLine>,
        @SerializedName("description")
        val headerDescription: String?,
        @SerializedName("address")
        val address: String?,
        @SerializedName("shipToAddress")
        val shipToAddress: String?
) : Serializable {
    /**
     * Not in the constructor, so Gson never fills it, nor runs this initializer; parseAsList sets
     * every parsed header to TypeOrder until the caller sets it.
     */
    var postedHeaderDocumentType = PostedHeaderDocumentType.TypeOrder

    companion object {
        /**
         * Returns null, not an empty list, when Gson yields null for the array. Otherwise onEach
         * hands back that same list after setting each header's document type in place.
         */
        @JvmStatic
        fun parseAsList(responseBody: JsonArray) : List<PostedHeader>? =
                GsonBuilder().apply {
                    // This is the same date pattern as PaymentHeader, so both models read
                    // postingDate the same way.
                    setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                }.create().fromJson<List<PostedHeader>>(responseBody, object : TypeToken<List<PostedHeader>>() {}.type)
                        ?.onEach { it.postedHeaderDocumentType = PostedHeaderDocumentType.TypeOrder }
    }
}
