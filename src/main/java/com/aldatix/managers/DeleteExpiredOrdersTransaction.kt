/*
 * Deletes archived sales headers dated before the stored startDate minus 31 days, together with
 * their lines, inside the transaction DBMaintainer.deleteExpiredOrders runs asynchronously. It
 * reads the status record that method committed beforehand and writes a progress counter into it
 * for each header it deletes.
 */
package com.aldatix.managers

import com.aldatix.models.DBMaintenanceOperationStatus
import com.aldatix.models.SalesHeader

import io.realm.Realm

import java.util.Date

object DeleteExpiredOrdersTransaction : Realm.Transaction {

    override fun execute(realm: Realm) {
        // The status record must already exist. If it does not, the !! below throws, the
        // transaction aborts and DBMaintainer's onError callback runs.
        val deleteExpiredOrdersStatus = realm.where(DBMaintenanceOperationStatus::class.java)
            .equalTo("operationId", DBMaintainer.Status.DeleteExpiredOrdersOperation.value.toString())
            .findFirst()
        // 31 days, in seconds
        val date = deleteExpiredOrdersStatus!!.startDate - 2678400
        val expiredHeaders =
            realm.where(SalesHeader::class.java)
                .lessThan("date", Date(date * 1000))
                .equalTo("status", SalesHeader.Status.OrderArchived.value)
                .findAll()
        var i = 0
        for (header in expiredHeaders) {
            // The lines are deleted while the header is still valid, because after deleteFromRealm
            // the header and its lines list can no longer be used.
            header.lines?.deleteAllFromRealm()
            header.deleteFromRealm()
            // Writes the loop index before incrementing it, so it is 0 after the first header and
            // 1 after the second.
            realm.where(DBMaintenanceOperationStatus::class.java)
                .equalTo("operationId", DBMaintainer.Status.DeleteExpiredOrdersOperation.value.toString())
                .findFirst()?.remainingObjectCount = i
            i++
        }
    }
}
