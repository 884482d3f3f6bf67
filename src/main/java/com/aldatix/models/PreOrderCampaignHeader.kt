/*
 * A Realm-persisted campaign header keyed by no that owns its campaign lines as a RealmList, and
 * Realm needs both the open class and the no-argument constructor.
 */
package com.aldatix.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class PreOrderCampaignHeader: RealmObject {
    @PrimaryKey
    var no: String? = ""
    var name: String? = ""
    var results: Int = 0
    var active: Boolean = false
    var sortOrder: Int = 0
    @javax.annotation.Nullable
    var preOrderCampaignLines: RealmList<PreOrderCampaignLine>? = null

    constructor(no: String, name: String, results: Int, active: Boolean, preOrderCampaignLines: RealmList<PreOrderCampaignLine>, sortOrder: Int) {
        this.no = no
        this.name = name
        this.results = results
        this.active = active
        this.preOrderCampaignLines = preOrderCampaignLines
        this.sortOrder = sortOrder
    }
    /**
     * The other fields keep their defaults here: results 0, active false, sortOrder 0 and a null
     * line list.
     */
    constructor() {
        no = ""
        name = ""
    }
}
