/*
 * Runs two background clean-ups of the local Realm database, one for archived orders older than 31
 * days and one for prices with no unit-of-measure price entries. Each run first stores a
 * DBMaintenanceOperationStatus record whose operationId is the Status value as a string. An
 * asynchronous Realm transaction then deletes the objects. The success or error callback finds the
 * record by that operationId, writes an end time or the error message into it, and closes the
 * Realm instance the run opened.
 */
package com.aldatix.managers

import android.util.Log

import com.aldatix.EdafApplication
import com.aldatix.models.DBMaintenanceOperationStatus
import com.aldatix.models.Prices
import com.aldatix.models.SalesHeader

import io.realm.Realm

import java.util.Date

import kotlin.jvm.JvmStatic

/**
 * The `DBMaintainer` class handles database maintenance operations.
 */
object DBMaintainer {

    /** Enum class identifying the DB maintenance operations. */
    enum class Status(val value: Int) {
        /**
         * Each value is turned into a string with toString() and used as operationId, the key
         * every query in these classes uses to find the status record.
         */
        DeleteOrphanPricesOperation(0),
        DeleteExpiredOrdersOperation(1)
    }

    /**
     * Counts the expired orders and stores the status record on the calling thread, then hands the
     * deletion to DeleteExpiredOrdersTransaction. That transaction reads the cutoff back from the
     * stored startDate.
     */
    @JvmStatic
    fun deleteExpiredOrders() {
        val realm = getRealmInstance()
        val status = DBMaintenanceOperationStatus()
        status.operationId = Status.DeleteExpiredOrdersOperation.value.toString()
        // Stored in seconds, so every offset below is in seconds too.
        status.startDate = System.currentTimeMillis() / 1000
        // 31 days, in seconds
        val date = status.startDate - 2678400
        // This query only fills in the status record; no deletion happens here. The same query
        // runs again inside the async transaction.
        val expiredHeaders =
            realm.where(SalesHeader::class.java)
                .lessThan("date", getDate(date * 1000))
                .equalTo("status", SalesHeader.Status.OrderArchived.value)
                .findAll()
        // An empty result still saves a record, with a message and no count, and the async
        // transaction still runs.
        if (expiredHeaders.size == 0) {
            status.message = "Maintenance not required since expired order could not be found"
        } else {
            status.totalObjectCount = expiredHeaders.size
        }
        // The record must be committed before the async transaction starts. The transaction reads
        // it with findFirst()!!, so it throws if the record is missing.
        realm.beginTransaction()
        realm.copyToRealmOrUpdate(status)
        realm.commitTransaction()
        // Realm delivers these callbacks on the calling thread, where this realm instance may be
        // used. The instance is closed only here, in whichever callback runs.
        realm.executeTransactionAsync(DeleteExpiredOrdersTransaction, object : Realm.Transaction.OnSuccess {
            override fun onSuccess() {
                realm.beginTransaction()
                realm.where(DBMaintenanceOperationStatus::class.java)
                    .equalTo("operationId", Status.DeleteExpiredOrdersOperation.value.toString())
                    .findFirst()?.endDate = System.currentTimeMillis() / 1000
                realm.commitTransaction()
                realm.close()
            }
        }, object : Realm.Transaction.OnError {
            override fun onError(error: Throwable) {
                realm.beginTransaction()
                realm.where(DBMaintenanceOperationStatus::class.java)
                    .equalTo("operationId", Status.DeleteExpiredOrdersOperation.value.toString())
                    .findFirst()?.message = error.message
                realm.commitTransaction()
                realm.close()
            }

        })
    }

    /**
     * Takes milliseconds since the epoch, not the seconds stored in the status record.
     */
    private fun getDate(dateTime: Long): Date {
        return Date(dateTime)
    }

    private fun getRealmInstance(): Realm {
        return EdafApplication.getRealm()
    }

    /**
     * Deletes orphan prices using Realm database operations.
     */
    @JvmStatic
    fun deleteOrphanPrices() {
        // Uses the default Realm instance instead of getRealmInstance().
        val realm = Realm.getDefaultInstance()
        val status = DBMaintenanceOperationStatus()
        status.operationId = Status.DeleteOrphanPricesOperation.value.toString()
        // A price counts as orphaned only when both of its unit-of-measure lists are empty. This
        // first result is used only for the log line.
        val priceList = realm.where(Prices::class.java).isEmpty("unitOfMeasuresPrices").and()
            .isEmpty("unitOfMeasuresMinimumQtyPrices").findAll()
        Log.d("my_test orphan_size", "" + priceList.size)
        // Committed before the async block so that block can find the record by operationId.
        realm.beginTransaction()
        realm.copyToRealmOrUpdate(status)
        realm.commitTransaction()
        // Realm results are confined to the thread that made them, so the block runs the query
        // again on its own Realm.
        realm.executeTransactionAsync({
            val priceList =
                it.where(Prices::class.java).isEmpty("unitOfMeasuresPrices").and()
                    .isEmpty("unitOfMeasuresMinimumQtyPrices").findAll()
            val orphanPriceMaintenanceStatus =
                it.where(DBMaintenanceOperationStatus::class.java)
                    .equalTo("operationId", Status.DeleteOrphanPricesOperation.value.toString())
                    .findFirst()
            // Here startDate is set inside the background transaction, while in
            // deleteExpiredOrders it is set before the record is saved.
            orphanPriceMaintenanceStatus?.startDate = System.currentTimeMillis() / 1000
            if (priceList.size == 0) {
                orphanPriceMaintenanceStatus
                    ?.message = "Maintenance not required since orphan price could not be found"
            } else {
                orphanPriceMaintenanceStatus?.totalObjectCount = priceList.size
            }
            // Deleting an empty result changes nothing, so the no-orphans case still commits and
            // then reaches onSuccess.
            priceList.deleteAllFromRealm()
        }, object : Realm.Transaction.OnSuccess {
            override fun onSuccess() {
                realm.beginTransaction()
                realm.where(DBMaintenanceOperationStatus::class.java)
                    .equalTo("operationId", Status.DeleteOrphanPricesOperation.value.toString())
                    .findFirst()?.endDate = System.currentTimeMillis() / 1000
                realm.commitTransaction()
                realm.close()
            }
        }, object : Realm.Transaction.OnError {
            override fun onError(error: Throwable) {
                realm.beginTransaction()
                realm.where(DBMaintenanceOperationStatus::class.java)
                    .equalTo("operationId", Status.DeleteOrphanPricesOperation.value.toString())
                    .findFirst()?.message = error.message
                realm.commitTransaction()
                realm.close()
            }
        })
    }
}
