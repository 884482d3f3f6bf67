/*
 * Inside a Realm transaction, parks the basket's sales header when it has lines, or deletes the
 * empty header.
 */
package com.aldatix.managers

import com.aldatix.models.SalesHeader

import io.realm.Realm

object ParkOrderAction : ((Realm) -> Unit) {

    override fun invoke(realm: Realm) {
        if (BasketManager.salesLines.isNotEmpty()) {
            BasketManager.salesHeader.status = SalesHeader.Status.Parked.value
        } else {
            BasketManager.salesHeader.deleteFromRealm()
        }
    }
}
