/*
 * Wraps a JSON array of pre-order campaign headers in a Realm transaction that creates or updates
 * one header object per array element.
 */
package com.aldatix.services

import com.aldatix.models.PreOrderCampaignHeader
import io.realm.Realm
import org.json.JSONArray

internal class HeaderInsertTransaction(private val array: JSONArray?) : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.createOrUpdateAllFromJson(PreOrderCampaignHeader::class.java, array)
    }
}
