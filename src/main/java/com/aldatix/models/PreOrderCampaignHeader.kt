package com.aldatix.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * Realm entity for a pre-order campaign. It has no parameterless primary constructor, so the
 * secondary constructor below supplies the no-arg one Realm needs.
 */
@RealmClass
open class PreOrderCampaignHeader: RealmObject {
    /**
     * Campaign number is the primary key, so copyToRealmOrUpdate with the same number overwrites
     * the stored campaign.
     */
    @PrimaryKey
    private var no: String? = ""
    private var name: String? = ""
    private var results: Int = 0
    private var active: Boolean = false
    private var sortOrder: Int = 0
    /**
     * The lines list may be null on unmanaged instances. Managed objects return a live list.
     */
    @javax.annotation.Nullable
    private var preOrderCampaignLines: RealmList<PreOrderCampaignLine>? = null

    constructor(no: String, name: String, results: Int, active: Boolean, preOrderCampaignLines: RealmList<PreOrderCampaignLine>, sortOrder: Int) {
        this.no = no
        this.name = name
        this.results = results
        this.active = active
        this.preOrderCampaignLines = preOrderCampaignLines
        this.sortOrder = sortOrder
    }
    /**
     * Used by Realm when loading rows. Results, active and sortOrder keep their defaults of 0,
     * false and 0.
     */
    constructor() {
        no = ""
        name = ""
    }

    fun getActive(): Boolean {
        return active
    }

    fun getName(): String? {
        return name
    }

    fun getNo(): String? {
        return no
    }

    fun getPreOrderCampaignLines(): RealmList<PreOrderCampaignLine>? {
        return preOrderCampaignLines
    }

    fun getResults(): Int {
        return results
    }

    fun getSortOrder(): Int {
        return sortOrder
    }

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun setName(name: String?) {
        this.name = name
    }

    fun setNo(no: String?) {
        this.no = no
    }

    fun setPreOrderCampaignLines(preOrderCampaignLines: RealmList<PreOrderCampaignLine>?) {
        this.preOrderCampaignLines = preOrderCampaignLines
    }

    fun setResults(results: Int) {
        this.results = results
    }

    fun setSortOrder(sortOrder: Int) {
        this.sortOrder = sortOrder
    }
}
