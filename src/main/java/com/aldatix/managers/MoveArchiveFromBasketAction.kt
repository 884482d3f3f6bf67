/*
 * Inside a Realm transaction, archives the basket's sales header if the basket has lines, or
 * deletes the header if the basket is empty.
 */
package com.aldatix.managers

import com.aldatix.models.SalesHeader

import io.realm.Realm

object MoveArchiveFromBasketAction : ((Realm) -> Unit) {

    override fun invoke(realm: Realm) {
        if (BasketManager.salesLines.isNotEmpty()) {
            BasketManager.salesHeader.status = SalesHeader.Status.OrderArchived.value
        } else {
            BasketManager.salesHeader.deleteFromRealm()
        }
    }
}
