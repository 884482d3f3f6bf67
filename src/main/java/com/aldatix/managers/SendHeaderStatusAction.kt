/*
 * Marks the basket sales header as RequestSent inside a Realm transaction; the manager passed to
 * the constructor is not used.
 */
package com.aldatix.managers

import com.aldatix.models.SalesHeader
import io.realm.Realm

class SendHeaderStatusAction(val manager: BasketManager) : ((Realm) -> Unit) {

    override fun invoke(realm: Realm) {
        BasketManager.salesHeader.status = SalesHeader.Status.RequestSent.value
    }
}
