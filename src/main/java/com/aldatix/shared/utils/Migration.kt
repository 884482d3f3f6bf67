/*
 * Upgrades the app's Realm database schema when it is opened with a schema version below 24. Each
 * step checks the current schema before changing it, so a database that already has a class or
 * field is left as it is. Classes are created first, because the later field steps link other
 * classes to them by name. Field changes then run class by class: new columns are added, obsolete
 * ones are removed or renamed, and some columns change type. A type change goes through a
 * temporary column: a new column is added, each existing object's old value is converted into it,
 * then the old column is removed and the new one takes its name.
 */
package com.aldatix.shared.utils

import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.FieldAttribute
import io.realm.RealmFieldType
import io.realm.RealmMigration
import io.realm.RealmObjectSchema
import io.realm.RealmSchema

/**
 * Every step sits behind a single version check, so a database at version 24 or above is not
 * touched, whatever the target version.
 */
class Migration : RealmMigration {

    /**
     * Calls action with the field name only if the class already has that field. Steps that
     * remove, rename or convert a field use it, so they do nothing on a schema that lacks the
     * field.
     */
    private fun hasField(objectSchema: RealmObjectSchema, fieldName: String, action: (fieldName:String) -> Unit)
    {
        if (objectSchema.hasField(fieldName))
            action(fieldName)
    }

    /**
     * Calls action with the field name only if the class lacks that field. This stops a second
     * addField on a column that already exists, for example one created earlier in this same
     * method.
     */
    private fun hasNotField(objectSchema: RealmObjectSchema, fieldName: String, action: (fieldName:String) -> Unit)
    {
        if (!objectSchema.hasField(fieldName))
            action(fieldName)
    }

    /**
     * Any two Migration instances compare as equal, so configurations that hold different
     * instances of this class still compare as equal.
     */
    override fun equals(other: Any?): Boolean = other != null && other is Migration

    /**
     * Returns one fixed value for every instance, which matches equals treating all instances as
     * equal.
     */
    override fun hashCode(): Int = Migration::class.java.hashCode()

    /**
     * The steps run in order inside the migration transaction that Realm opens. Class creation
     * comes first so that the link and list fields added further down can find their target
     * classes.
     */
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {

        val schema: RealmSchema? = realm.schema


        // The schema null check and the version bound together decide whether anything runs. Every
        // step below is also guarded, so running it on a partly migrated schema only adds what is
        // missing.
        if (schema != null && oldVersion < 24)
        {
            // Each class is created only when the schema has no class of that name. An existing
            // class keeps its current fields here, and the field steps further down fill in
            // anything missing.
            if (schema.get("Address") == null)
            {
                val addressSchema = schema.create("Address")
                addressSchema?.apply {
                    // The Address key is an Int primary key. Customer.shipToAdresses further down
                    // holds a list of these objects.
                    addField("id", Int::class.java, FieldAttribute.PRIMARY_KEY)
                    addField("address", String::class.java)
                    addField("city", String::class.java)
                    addField("code", String::class.java)
                    addField("country", String::class.java)
                    addField("countryRegionCode", String::class.java)
                    addField("mail", String::class.java)
                    addField("name", String::class.java)
                    addField("phone", String::class.java)
                    addField("postCode", String::class.java)
                }
            }

            if (schema.get("UserWithoutAccount") == null)
            {
                val userWoAccountSchema = schema.create("UserWithoutAccount")
                userWoAccountSchema?.apply {
                    // setRequired(true) makes these string columns non-nullable, and the primary
                    // key userId is required as well.
                    addField("code", String::class.java).setRequired("code", true)
                    addField("name", String::class.java).setRequired("name", true)
                    addField("userId", String::class.java, FieldAttribute.PRIMARY_KEY).setRequired("userId", true)
                }
            }

            // Brand declares no primary key. It has to exist before the Item step, which adds a
            // single link field to it.
            if (schema.get("Brand") == null)
            {
                val brandSchema = schema.create("Brand")
                brandSchema?.apply {
                    addField("code", String::class.java)
                    addField("description", String::class.java)
                    addField("visualUrl", String::class.java)
                }
            }

            // This class is created before PreOrderCampaignHeader because the header's list field
            // looks up this class by name.
            if (schema.get("PreOrderCampaignLine") == null)
            {
                val preOrderCampaignLine = schema.create("PreOrderCampaignLine")
                preOrderCampaignLine?.apply {
                    addField("headerNo", String::class.java)
                    addField("itemId", String::class.java)
                    addField("lineNo", Int::class.java)
                    addField("price", Double::class.java)
                    addField("unitOfMeasureCode", String::class.java)
                    addField("deliveryDateStart", String::class.java)
                    addField("deliveryDateEnd", String::class.java)
                    addField("orderDateStart", String::class.java)
                    addField("orderDateEnd", String::class.java)
                    addField("updatedAt", String::class.java)
                    addField("sortOrder", Int::class.java)
                }
            }

            if (schema.get("PreOrderCampaignHeader") == null)
            {
                val preOrderCampaignHeader = schema.create("PreOrderCampaignHeader")
                preOrderCampaignHeader?.apply {
                    addField("no", String::class.java, FieldAttribute.PRIMARY_KEY)
                    addField("name", String::class.java)
                    addField("results", Int::class.java)
                    addField("active", Boolean::class.java)
                    addField("sortOrder", Int::class.java)
                    // realm.schema is the same schema as the local variable, and the line class
                    // has already been created or found above.
                    addRealmListField("preOrderCampaignLines", realm.schema.get("PreOrderCampaignLine"))
                }
            }

            // VisibilityGroup is created here so that the Item and Customer list fields further
            // down can point to it.
            if (schema.get("VisibilityGroup") == null)
            {
                val visibilityGroupSchema = schema.create("VisibilityGroup")
                visibilityGroupSchema?.apply {
                    addField("visibilityGroupId", String::class.java, FieldAttribute.PRIMARY_KEY)
                    addField("name", String::class.java)
                }
            }

            if (schema.get("SyncStatus") == null)
            {
                val syncStatusSchema = schema.create("SyncStatus")
                syncStatusSchema?.apply {
                    addField("syncId", String::class.java, FieldAttribute.PRIMARY_KEY)
                    addField("completedDate", Long::class.java)
                    addField("startDate", Long::class.java)
                    addField("page", Int::class.java)
                    addField("language", String::class.java)
                }
            }

            // Records maintenance operations, with the total and remaining object counts stored as
            // Int columns.
            if (schema.get("DBMaintenanceOperationStatus") == null)
            {
                val operationStatusSchema = schema.create("DBMaintenanceOperationStatus")
                operationStatusSchema?.apply {
                    addField("operationId", String::class.java, FieldAttribute.PRIMARY_KEY)
                    addField("startDate", Long::class.java)
                    addField("endDate", Long::class.java)
                    addField("message", String::class.java)
                    addField("totalObjectCount", Int::class.java)
                    addField("remainingObjectCount", Int::class.java)

                }
            }

            // The lambda for unitCode passes the literal name instead of it. The value is the
            // same.
            schema.get("LastPrice")?.apply {
                hasNotField(this, "type") {
                    addField(it, Int::class.java)
                }

                hasNotField(this, "quantity") {
                    addField(it, Double::class.java)
                }

                hasNotField(this, "unitCode") {
                    addField("unitCode", String::class.java)
                }
            }

            // These two sortOrder steps only matter for classes that existed before this migration
            // without the field. A class created above already has sortOrder.
            schema.get("PreOrderCampaignHeader")?.apply {
                hasNotField(this, "sortOrder") {
                    addField(it, Int::class.java)
                }
            }

            schema.get("PreOrderCampaignLine")?.apply {
                hasNotField(this, "sortOrder") {
                    addField(it, Int::class.java)
                }
            }

            schema.get("Item")?.apply {

                // Change the field type by copying values into a temporary field that then replaces the old one
                hasField(this, "vatPercentage") {
                    // Converts the field only while it is still INTEGER, so a second run leaves a
                    // Double column alone. For example, a stored 21 becomes 21.0.
                    if (this.getFieldType(it) == RealmFieldType.INTEGER)
                    {
                        this.addField("vatPercentage_tmp", Double::class.java)
                            .transform(object: RealmObjectSchema.Function
                            {
                                override fun apply(realmObject:DynamicRealmObject)
                                {
                                    val oldItemVatPercentage = realmObject.getInt(it)
                                    realmObject.setDouble("vatPercentage_tmp", oldItemVatPercentage.toDouble())
                                }
                            })
                            .removeField(it)
                            .renameField("vatPercentage_tmp", it)
                    }
                }

                hasField(this, "isCampaign") {
                    // A STRING value becomes a Boolean. The text "true", in any letter case,
                    // becomes true and every other text becomes false.
                    if (this.getFieldType(it) == RealmFieldType.STRING)
                    {
                        this.addField("isCampaign_tmp", Boolean::class.java)
                            .transform(object: RealmObjectSchema.Function
                            {
                                override fun apply(realmObject: DynamicRealmObject)
                                {
                                    val oldItemIsCampaign = realmObject.getString(it)
                                    realmObject.setBoolean("isCampaign_tmp", oldItemIsCampaign.toBoolean())

                                }
                            })
                            .removeField(it)
                            .renameField("isCampaign_tmp", it)
                    }
                }


                hasNotField(this, "isLiked") {

                    // The transform writes false into every existing Item, so each old row gets an
                    // explicit value for the new column.
                    this.addField(it, Boolean::class.java).transform(object:RealmObjectSchema.Function
                    {
                        override fun apply(obj: DynamicRealmObject)
                        {
                            obj.setBoolean(it, false)
                        }
                    })
                }

                hasNotField(this, "sortOrder") {
                    this.addField(it, Int::class.java)
                }

                hasNotField(this, "isHidden") {
                    this.addField(it, Boolean::class.java)
                }

                // The single Int field and the visibilityGroups list further down are added
                // independently, and each has its own presence check.
                hasNotField(this, "visibilityGroup") {
                    this.addField(it, Int::class.java)
                }

                // Links to the Brand class created above.
                hasNotField(this, "brand") {
                    this.addRealmObjectField(it, schema.get("Brand"))
                }

                hasNotField(this, "visibilityGroups") {
                    this.addRealmListField(it, schema.get("VisibilityGroup"))
                }
            }


            // Customer gets new columns and list links, and one old column is removed.
            schema.get("Customer")?.apply {
                hasNotField(this, "minimumOrderAmount") {
                    // Made nullable; getMinimumOrderAmount reads null as 0.0.
                    this.addField(it, Double::class.java).setRequired(it, false)
                }

                hasNotField(this, "salesAreaCode") {
                    this.addField(it, String::class.java)
                }

                // The field name is spelled shipToAdresses. Any code that reads it has to use this
                // exact spelling.
                hasNotField(this, "shipToAdresses") {
                    this.addRealmListField(it, schema.get("Address"))
                }

                hasNotField(this, "blockStatus") {
                    this.addField(it, Int::class.java)
                }

                hasNotField(this, "allowedVisibilityGroup") {
                    this.addField(it, Int::class.java)
                }

                hasNotField(this, "allowedVisibilityGroups") {
                    this.addRealmListField(it, schema.get("VisibilityGroup"))
                }

                // The column and its stored values are dropped only when the field exists, so
                // later runs skip this step.
                hasField(this, "showOnlyPriceGroupItems") {
                    this.removeField("showOnlyPriceGroupItems")
                }
            }

            schema.get("CrossReference")?.apply {
                hasField(this, "unitOfMeasure") {
                    // This is a rename only in letter case, from unitOfMeasure to UnitOfMeasure.
                    // It runs only while the lowercase name still exists.
                    this.renameField(it, "UnitOfMeasure")
                }
            }

            // These columns hold a link to a pre-order campaign line by its header number and line
            // number. The values are stored as plain fields, not Realm links.
            schema.get("SalesLine")?.apply {
                hasNotField(this, "note") {
                    this.addField(it, String::class.java)
                }

                hasNotField(this, "preOrderCampaignNo") {
                    this.addField(it, String::class.java)
                }

                hasNotField(this, "preOrderCampaignLineNo") {
                    this.addField(it, Int::class.java)
                }
            }

            // Adds the ship-to, multi-user, direct-sales and discount columns to SalesHeader, each
            // only if it is missing.
            schema.get("SalesHeader")?.apply {
                hasNotField(this, "shipToAddressCode") {
                    this.addField(it, String::class.java)
                }

                hasNotField(this, "multiUserId") {
                    this.addField(it, String::class.java)
                }

                hasNotField(this, "directSalesInvoice") {
                    this.addField(it, Boolean::class.java)
                }

                hasNotField(this, "directSalesAmount") {
                    this.addField(it, Double::class.java)
                }

                hasNotField(this, "discount") {
                    this.addField(it, Double::class.java)
                }

                hasNotField(this, "discountAmount") {
                    this.addField(it, Double::class.java)
                }
            }

            schema.get("User")?.apply {
                hasNotField(this, "isMultiUserAccount") {
                    this.addField(it, Boolean::class.java)
                }
            }


            schema.get("UnitOfMeasure")?.apply {
                hasNotField(this, "minimumQuantityPrices") {
                    // Prices is not created in this method, so this list links to whatever Prices
                    // class already exists in the schema. The Prices field conversion below does
                    // not change the list.
                    this.addRealmListField(it, schema.get("Prices"))
                }
            }

            schema.get("Prices")?.apply {
                hasField(this, "minimumQuantity") {

                    // Only a STRING column is converted, so a second run leaves a Double column
                    // alone.
                    if (this.getFieldType(it) == RealmFieldType.STRING)
                    {
                        // The temp field is made nullable here, like the model's Double; it keeps
                        // that setting after the rename.
                        this.addField("minimumQuantity_tmp", Double::class.java)
                            .setRequired("minimumQuantity_tmp", false)
                            .transform(object: RealmObjectSchema.Function
                            {
                                override fun apply(realmObject: DynamicRealmObject)
                                {
                                    val oldMinimumQuantity = realmObject.getString(it)
                                    // Text such as "2.5" becomes 2.5. Null or text that is not a
                                    // number, such as "abc", writes nothing, so the nullable
                                    // column stays null for that object.
                                    oldMinimumQuantity?.toDoubleOrNull()?.let { value -> realmObject.setDouble("minimumQuantity_tmp", value) }
                                }
                            })
                            .removeField(it)
                            .renameField("minimumQuantity_tmp", it)
                    }
                }
            }

            // Campaign gets code, type and minimumQuantity columns. Here minimumQuantity is added
            // as a new Double, unlike the converted String field in Prices.
            schema.get("Campaign")?.apply {

                hasNotField(this, "code") {
                    this.addField(it, String::class.java)
                }

                hasNotField(this, "type") {
                    this.addField(it, Int::class.java)
                }

                hasNotField(this, "minimumQuantity") {
                    this.addField(it, Double::class.java)
                }

            }
        }
    }


}
