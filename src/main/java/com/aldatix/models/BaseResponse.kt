package com.aldatix.models

import com.android.volley.VolleyError
import com.aldatix.shared.utils.AppUtils
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * This data class is used for parsing the basic response from the server.
 * This allows to know if the response was a success or a failure.
 *
 * The [userMessage] field is used to store the user facing message from the server.
 *
 * The [developerMessage] field is just there for debug/developer purposes.
 *
 * If the response has a json body, it will be stored into the [responseBody] field.
 */
data class BaseResponse(
    @SerializedName("success") val isSuccess: Boolean,
    @SerializedName("message") val userMessage: String,
    @SerializedName("developerMessage") val developerMessage: String,
    @SerializedName("responseBody") val responseBody: JsonElement? = null,
    val unauthorized: Boolean = false
) {
    companion object {
        @JvmStatic
        fun parseFrom(jsonString: String?): BaseResponse {
            // A null body yields a failed response with the general error as both messages.
            if (jsonString == null) {
                return BaseResponse(
                    false,
                    AppUtils.defaultErrorMessage,
                    AppUtils.defaultErrorMessage
                )
            } else {
                // Gson returns null for an empty string, which falls back to the same general
                // error below.
                var response: BaseResponse? = Gson().fromJson(jsonString, BaseResponse::class.java)
                if (response == null) {
                    response =
                        BaseResponse(
                            false,
                            AppUtils.defaultErrorMessage,
                            AppUtils.defaultErrorMessage
                        )
                }
                return response
            }
        }

        @JvmStatic
        fun parseFrom(json: JSONObject): BaseResponse {
            // The body is parsed again with Gson so responseBody keeps its JsonElement type; it is
            // null when the key is absent.
            val jsonResult = JsonParser().parse(json.toString()) as JsonObject
            val responseBody = jsonResult.get("responseBody")

            // getBoolean and getString throw JSONException when a key is missing, so all three
            // fields must be present.
            val success = json.getBoolean("success")
            val message = json.getString("message")
            val developerMessage = json.getString("developerMessage")
            return BaseResponse(success, message, developerMessage, responseBody)
        }

        @JvmStatic
        fun parseFrom(error: VolleyError): BaseResponse {
            // Any failure here, such as a non-JSON body or a missing message field, drops through
            // to the general error.
            try {
                if (error.networkResponse?.data != null) {
                    val errorMessage = String(error.networkResponse.data, Charsets.UTF_8)
                    val jsonError: JsonObject = Gson().fromJson(errorMessage)

                    val message = jsonError.get("message").asString
                    val developerMessage = jsonError.get("developerMessage").asString
                    // Error responses never carry a body, and unauthorized stays false.
                    return BaseResponse(false, message, developerMessage)
                }
            } catch (e: Throwable) { // ignored
            }
            return BaseResponse(
                false,
                AppUtils.defaultErrorMessage,
                AppUtils.defaultErrorMessage
            )
        }
    }
}

/**
 * The reified type lets TypeToken capture the full generic type, so the Gson call can return types
 * like List<X>.
 */
inline fun <reified T> Gson.fromJson(string: String): T =
    this.fromJson(
        string,
        object : TypeToken<T>() {}.type
    )
