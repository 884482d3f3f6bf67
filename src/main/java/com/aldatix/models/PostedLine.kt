/*
 * Holds one line item read from JSON, with each @SerializedName mapping a wire key such as "id"
 * onto its property, and the companion parses a whole JSON array of these objects into a list.
 * Java serialization of an instance works only if Visual is Serializable as well.
 */
package com.aldatix.models

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.math.BigDecimal

data class PostedLine(
    @SerializedName("id")
    val postedLineId: String,

    @SerializedName("lineNo")
    val lineNo: Int,

    @SerializedName("parentLineNo")
    val parentLineNo: Int?,

    @SerializedName("itemId")
    val itemId: String,

    @SerializedName("itemName")
    val itemName: String?,

    @SerializedName("itemVisual")
    val itemVisual: Visual?,

    @SerializedName("unitOfMeasureCode")
    val unitOfMeasureCode: String,

    @SerializedName("unitPrice")
    val unitPrice: BigDecimal,

    @SerializedName("quantity")
    val quantity: BigDecimal,

    @SerializedName("amount")
    val amount: BigDecimal,

    @SerializedName("vatPercentage")
    val vatPercentage: BigDecimal,

    @SerializedName("unitPriceBase")
    val unitPriceBase: Double,

    @SerializedName("note")
    val note: String?
) : Serializable {

    companion object {
        @JvmStatic
        fun parseAsList(
            responseBody: JsonArray
        ): List<PostedLine>? {
            // A new Gson is built for each call, and the anonymous TypeToken keeps the
            // List<PostedLine> type at runtime so that the elements become PostedLine objects
            // rather than generic maps.
            return Gson()
                .fromJson<List<PostedLine>>(
                    responseBody,
                    object : TypeToken<List<PostedLine>>() {}.type
                )
        }
    }
}
