/*
 * A Realm transaction that passes the LastPrice class and the JSON array to realm.createOrUpdateAllFromJson.
 */
package com.aldatix.item.activity

import com.aldatix.models.LastPrice
import io.realm.Realm
import org.json.JSONArray

class LastPriceInsertTransaction (private val array: JSONArray): Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.createOrUpdateAllFromJson(LastPrice::class.java, array)
    }
}
