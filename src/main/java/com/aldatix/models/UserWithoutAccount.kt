/*
 * Realm-stored user entry parsed from a JSON array by Gson and shown in a selection list through
 * SectionData, with code as the title and name as the overline.
 */
package com.aldatix.models

import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class UserWithoutAccount : RealmObject(), RecyclerViewSelectionAdapter.SectionData {
    /**
     * Gson reads the JSON key "id" into userId, which is also the Realm primary key.
     */
    @SerializedName("id")
    @PrimaryKey
    var userId: String = ""
    @SerializedName("code")
    var code: String = ""
    @SerializedName("name")
    var name: String = ""

    companion object {
        @JvmStatic
        fun parseFromJson(json: String): List<UserWithoutAccount> {
            return Gson().fromJson(json, object : TypeToken<List<UserWithoutAccount>>() {}.type)
        }
    }

    override fun getTitle(): String {
        return code!!
    }

    override fun getOverLine(): String {
        return name!!
    }
}
