package com.aldatix.models

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.RealmClass

/**
 * Lines point to their campaign through headerNo and are not a primary key. Dates are kept as raw
 * strings and shaped only for display by getDayAndMonth.
 */
@RealmClass
open class PreOrderCampaignLine(
        private var headerNo: String? = "",
        private var itemId: String? = "",
        private var lineNo: Int = 0,
        private var price: Double = 0.0,
        private var unitOfMeasureCode: String? = "",
        private var deliveryDateStart: String? = "",
        private var deliveryDateEnd: String? = "",
        private var orderDateStart: String? = "",
        private var orderDateEnd: String? = "",
        private var updatedAt: String? = "",
        private var sortOrder: Int = 0
) : RealmObject() {

    fun getDeliveryDateEnd(): String? {
        return deliveryDateEnd
    }

    fun getDeliveryDateStart(): String? {
        return deliveryDateStart
    }

    fun getHeaderNo(): String? {
        return headerNo
    }

    /**
     * Looks up the item live on each call, so the result can be null if the item is not stored in
     * this realm. The realm must be open on the calling thread.
     */
    open fun getItem(realm: Realm?): Item? {
        return Item.getItemQuery(
                realm,
                itemId,
                false).findFirst()
    }

    fun getItemId(): String? {
        return itemId
    }

    fun getLineNo(): Int {
        return lineNo
    }

    fun getOrderDateEnd(): String? {
        return orderDateEnd
    }

    fun getOrderDateStart(): String? {
        return orderDateStart
    }

    fun getPrice(): Double {
        return price
    }

    fun getSortOrder(): Int {
        return sortOrder
    }

    fun getUnitOfMeasureCode(): String? {
        return unitOfMeasureCode
    }

    fun getUpdatedAt(): String? {
        return updatedAt
    }

    fun setDeliveryDateEnd(deliveryDateEnd: String?) {
        this.deliveryDateEnd = deliveryDateEnd
    }

    fun setDeliveryDateStart(deliveryDateStart: String?) {
        this.deliveryDateStart = deliveryDateStart
    }

    fun setHeaderNo(headerNo: String?) {
        this.headerNo = headerNo
    }

    fun setItemId(itemId: String?) {
        this.itemId = itemId
    }

    fun setLineNo(lineNo: Int) {
        this.lineNo = lineNo
    }

    fun setOrderDateEnd(orderDateEnd: String?) {
        this.orderDateEnd = orderDateEnd
    }

    fun setOrderDateStart(orderDateStart: String?) {
        this.orderDateStart = orderDateStart
    }

    fun setPrice(price: Double) {
        this.price = price
    }

    fun setSortOrder(sortOrder: Int) {
        this.sortOrder = sortOrder
    }

    fun setUnitOfMeasureCode(unitOfMeasureCode: String?) {
        this.unitOfMeasureCode = unitOfMeasureCode
    }

    fun setUpdatedAt(updatedAt: String?) {
        this.updatedAt = updatedAt
    }

    /**
     * Static helper so it can be called from Java and layout code without an instance.
     */
    companion object {
        // Turns a "yyyy-MM-ddT..." date-time into "dd.MM".
        @JvmStatic
        fun getDayAndMonth(dateTime: String? = ""): String {
            // Null and empty input both give an empty string and never reach the split.
            dateTime ?: return ""
            if (dateTime.isEmpty()) return ""

            // For "2023-04-07T10:00", the date part splits into year, month and day, giving
            // "07.04". Input without two dashes before the 'T' throws IndexOutOfBoundsException.
            val day = dateTime.split("T")[0].split("-")[2]
            val month= dateTime.split("T")[0].split("-")[1]
            return "$day.$month"
        }
    }
}
