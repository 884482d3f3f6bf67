/*
 * Inside a transaction, deletes every basket sales line and then the basket's sales header.
 */
package com.aldatix.managers

import io.realm.Realm

object RemoveAllItemsAction : ((Realm) -> Unit) {

    override fun invoke(realm: Realm) {
        BasketManager.salesLines.deleteAllFromRealm()
        BasketManager.salesHeader.deleteFromRealm()
    }
}
