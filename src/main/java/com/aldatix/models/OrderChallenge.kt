/*
 * Gson-mapped order challenge with a required name and an optional note and threshold, made
 * Serializable so it can be passed whole. parseAsList maps a response body's JSON array to a list
 * of these.
 */
package com.aldatix.models

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import kotlin.jvm.JvmStatic

data class OrderChallenge(
    @SerializedName("name") val name: String,
    @SerializedName("note") val note: String?,
    @SerializedName("threshold") val threshold: String?
) : Serializable {
    companion object {
        @JvmStatic
        fun parseAsList(responseBody: JsonArray): List<OrderChallenge>? {
            val gson: Gson? = GsonBuilder().create()
            return if (gson!= null) {
                // Each array element maps by its serialized field names, and an empty array gives
                // an empty list.
                gson.fromJson(
                    responseBody,
                    object : TypeToken<List<OrderChallenge>>() {}.type
                )
            } else
                null
        }
    }
}
