/*
 * Realm-stored visibility group keyed by visibilityGroupId; @JvmField exposes that id as a plain
 * Java field.
 */
package com.aldatix.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import kotlin.jvm.JvmField

@RealmClass
open class VisibilityGroup : RealmObject() {
    @JvmField
    @PrimaryKey
    var visibilityGroupId: String? = null
    var name: String? = null
}
