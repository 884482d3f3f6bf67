/*
 * Recomputes the basket sales header's amounts inside a Realm write transaction.
 */
package com.aldatix.managers

import io.realm.Realm

object RecalculateAmountsTransaction : Realm.Transaction {
    override fun execute(realm: Realm) {
        BasketManager.salesHeader.calculateAmounts()
    }
}
