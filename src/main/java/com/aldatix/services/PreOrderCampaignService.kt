/*
 * Fetches pre-order campaign headers page by page over the network and stores them in Realm. Each
 * response is first checked for its success flag, then stripped of surrounding whitespace, and its
 * header array is written inside one Realm transaction; the first page also clears all stored
 * headers and lines. When the response reports another page, the fetch calls itself with the next
 * page number, so pages are requested one after another. Any exception raised while handling a
 * response goes to the caller's error listener.
 */
package com.aldatix.services

import com.android.volley.Response
import com.android.volley.VolleyError
import com.aldatix.managers.ConnectionManager
import com.aldatix.models.PreOrderCampaignHeader
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.shared.utils.AppUtils
import io.realm.Realm
import org.json.JSONArray
import org.json.JSONObject

object PreOrderCampaignService {
    // Recursively trims whitespace from all string values of the response
    private fun trimResponse(response: JSONObject): JSONObject {
        // Edits the object in place, so the returned object is the same one that was passed in. An
        // array holding a non-object element throws at getJSONObject, and the empty catch then
        // leaves the rest of that key's array untrimmed.
        for (key in response.keys()) {
            try {
                val value = response.get(key)
                if (value is String) {
                    // The predicate strips spaces and every control character at both ends, so "
                    // ABC\n" becomes "ABC".
                    response.put(key, value.trim { it <= ' ' })
                } else if (value is JSONObject) {
                    trimResponse(value)
                } else if (value is JSONArray) {
                    for (i in 0 until value.length()) {
                        val subObj = value.getJSONObject(i)
                        trimResponse(subObj)
                    }
                }
            } catch (ex: Exception) {
            }
        }
        return response
    }

    /**
     * Returns the "success" flag; a missing or non-boolean flag throws, is caught, and yields
     * false.
     */
    private fun checkResponse(response: JSONObject): Boolean {
        var isSuccess = false
        try {
            isSuccess = response.getBoolean("success")
            if (!isSuccess) {
                val generalErrorMessage = response.getString("message")
                if (generalErrorMessage == "") {
                    var errorMessage = AppUtils.defaultErrorMessage
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return isSuccess
    }

    @JvmStatic
    fun fetchPreOrders(
        realm: Realm,
        pageSize: Int,
        pageNumber: Int,
        conErrorListener: Response.ErrorListener
    ) {

        ConnectionManager.getRequest(
            "preorders?pageNumber=$pageNumber&pageSize=$pageSize",
            Response.Listener { response ->
                try {
                    // On a false flag nothing is stored, no further page is requested and the
                    // error listener is not called.
                    if (checkResponse(response)) {
                        val parsedData = trimResponse(response)
                        // A missing "responseBody" or header array throws here, which ends in the
                        // error listener below.
                        val responseBodyJSON = parsedData?.getJSONObject("responseBody")
                        val preOrdersJSON =
                            responseBodyJSON?.getJSONArray("preOrderCampaignHeaders")
                        val hasMoreData = responseBodyJSON?.getBoolean("hasNextPage")
                        // Deletion and insertion run in the same transaction, so they are
                        // committed together.
                        realm.executeTransaction { r ->
                            if (pageNumber == 1) {
                                // Delete all local pre-order headers and lines
                                // when re-fetching them from the first page
                                r.where(PreOrderCampaignHeader::class.java)
                                    .findAll()
                                    .deleteAllFromRealm()

                                r.where(PreOrderCampaignLine::class.java)
                                    .findAll()
                                    .deleteAllFromRealm()
                            }
                            // Saving to realm DB
                            HeaderInsertTransaction(preOrdersJSON).execute(r)
                        }

                        // The next page is requested only after this page has been committed.
                        // Example: page 1 with hasNextPage true requests page 2 with the same
                        // pageSize, and page 2 does not delete anything.
                        if (hasMoreData != null) {
                            if (hasMoreData) {
                                fetchPreOrders(realm, pageSize, pageNumber + 1, conErrorListener)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Wrapping in VolleyError lets parsing and storage failures reach the same
                    // listener as network errors.
                    conErrorListener.onErrorResponse(VolleyError(e))
                }
            },
            conErrorListener
        )
    }
}
