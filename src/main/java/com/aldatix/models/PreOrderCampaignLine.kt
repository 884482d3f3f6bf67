/*
 * A Realm-persisted campaign line that points to its header only through the headerNo string and
 * keeps its dates as plain strings. getItem looks up the line's item with a caller-supplied Realm,
 * and the companion formats stored dates.
 */
package com.aldatix.models

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class PreOrderCampaignLine(
        var headerNo: String? = "",
        var itemId: String? = "",
        var lineNo: Int = 0,
        var price: Double = 0.0,
        var unitOfMeasureCode: String? = "",
        var deliveryDateStart: String? = "",
        var deliveryDateEnd: String? = "",
        var orderDateStart: String? = "",
        var orderDateEnd: String? = "",
        var updatedAt: String? = "",
        var sortOrder: Int = 0
) : RealmObject() {

    /**
     * Returns the first match of Item.getItemQuery for itemId, or null when nothing matches.
     */
    open fun getItem(realm: Realm?): Item? {
        return Item.getItemQuery(
                realm,
                itemId,
                false).findFirst()
    }

    companion object {
        // Turns a "yyyy-MM-ddT..." date-time into "dd.MM".
        @JvmStatic
        fun getDayAndMonth(dateTime: String? = ""): String {
            // Null and empty input both return an empty string before any splitting.
            dateTime ?: return ""
            if (dateTime.isEmpty()) return ""

            // Index 2 of the hyphen-split date part is the day and index 1 is the month, so the
            // input needs at least two hyphens before its first T.
            val day = dateTime.split("T")[0].split("-")[2]
            val month= dateTime.split("T")[0].split("-")[1]
            return "$day.$month"
        }
    }
}
