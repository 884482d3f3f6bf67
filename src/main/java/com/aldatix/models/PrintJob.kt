/*
 * Print job record, with Gson parsing of a JSON array into a list of them.
 */
package com.aldatix.models

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken

class PrintJob(
        var id: String,
        var isPrinted: Boolean,
        var userId: String,
        var path: String,
        var type: Int) {
    companion object {
        @JvmStatic
        fun parseAsList(responseBody: JsonArray): List<PrintJob>? {
            // The anonymous TypeToken keeps the List element type, so Gson builds PrintJob
            // objects.
            return Gson().fromJson(responseBody, object : TypeToken<List<PrintJob>>() {}.type)
        }
    }
}
