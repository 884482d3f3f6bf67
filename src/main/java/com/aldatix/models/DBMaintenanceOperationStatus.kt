/*
 * Realm record of one maintenance operation's progress, keyed by operationId, with start and end
 * values, a message and total versus remaining object counts.
 */
package com.aldatix.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class DBMaintenanceOperationStatus : RealmObject {

    @PrimaryKey
    var operationId: String? = ""

    var startDate: Long = 0
    var endDate: Long = 0
    var message: String? = ""
    var totalObjectCount: Int = 0
    var remainingObjectCount: Int = 0

    /**
     * Realm needs this no-argument constructor to build instances when it reads them back.
     */
    constructor()

    constructor(
        operationId: String,
        startDate: Long,
        endDate: Long,
        message: String,
        totalObjectCount: Int,
        remainingObjectCount: Int
    ) {
        this.operationId = operationId
        this.startDate = startDate
        this.endDate = endDate
        this.message = message
        this.totalObjectCount = totalObjectCount
        this.remainingObjectCount = remainingObjectCount
    }
}
