/*
 * Realm-persisted brand with a code, description and visualUrl, each empty by default.
 */
package com.aldatix.models

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class Brand(
    var code: String? = "",
    var description: String? = "",
    var visualUrl: String? = ""
) : RealmObject()
