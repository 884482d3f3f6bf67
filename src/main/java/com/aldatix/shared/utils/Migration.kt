package com.aldatix.shared.utils

import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.FieldAttribute
import io.realm.RealmFieldType
import io.realm.v
import io.realm.y
import io.realm.z

class Migration : v {

    /**
     * Runs the action only when the class already has the field, so removals, renames and type
     * changes are skipped where there is nothing to change.
     */
    private fun hasField(objectSchema: y, fieldName: String, action: (fieldName:String) -> Unit)
    {
        if (objectSchema.k(fieldName))
            action(fieldName)
    }

    /**
     * Runs the action only when the field is absent, so adding a field never fails on a schema
     * that already has it.
     */
    private fun hasNotField(objectSchema: y, fieldName: String, action: (fieldName:String) -> Unit)
    {
        if (!objectSchema.k(fieldName))
            action(fieldName)
    }

    /**
     * All Migration instances compare equal, since it holds no state; Realm compares migrations
     * when the same file is opened with more than one configuration.
     */
    override fun equals(other: Any?): Boolean = other != null && other is Migration

    override fun hashCode(): Int = Migration::class.java.hashCode()

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {

        val schema: z? = realm.i0()


        // All steps sit behind one check on the old version and each one first tests whether the
        // class or field already exists, so running them against a partly upgraded schema adds
        // only what is missing.
        if (schema != null && oldVersion < 24)
        {
            if (schema.e("Address") == null)
            {
                val addressSchema = schema.c("Address")
                addressSchema?.apply {
                    a("id", Int::class.java, FieldAttribute.PRIMARY_KEY)
                    a("address", String::class.java)
                    a("city", String::class.java)
                    a("code", String::class.java)
                    a("country", String::class.java)
                    a("countryRegionCode", String::class.java)
                    a("mail", String::class.java)
                    a("name", String::class.java)
                    a("phone", String::class.java)
                    a("postCode", String::class.java)
                }
            }

            if (schema.e("UserWithoutAccount") == null)
            {
                val userWoAccountSchema = schema.c("UserWithoutAccount")
                userWoAccountSchema?.apply {
                    a("code", String::class.java).p("code", true)
                    a("name", String::class.java).p("name", true)
                    a("userId", String::class.java, FieldAttribute.PRIMARY_KEY).p("userId", true)
                }
            }

            if (schema.e("Brand") == null)
            {
                val brandSchema = schema.c("Brand")
                brandSchema?.apply {
                    a("code", String::class.java)
                    a("description", String::class.java)
                    a("visualUrl", String::class.java)
                }
            }

            if (schema.e("PreOrderCampaignLine") == null)
            {
                val preOrderCampaignLine = schema.c("PreOrderCampaignLine")
                preOrderCampaignLine?.apply {
                    a("headerNo", String::class.java)
                    a("itemId", String::class.java)
                    a("lineNo", Int::class.java)
                    a("price", Double::class.java)
                    a("unitOfMeasureCode", String::class.java)
                    a("deliveryDateStart", String::class.java)
                    a("deliveryDateEnd", String::class.java)
                    a("orderDateStart", String::class.java)
                    a("orderDateEnd", String::class.java)
                    a("updatedAt", String::class.java)
                    a("sortOrder", Int::class.java)
                }
            }

            if (schema.e("PreOrderCampaignHeader") == null)
            {
                val preOrderCampaignHeader = schema.c("PreOrderCampaignHeader")
                preOrderCampaignHeader?.apply {
                    a("no", String::class.java, FieldAttribute.PRIMARY_KEY)
                    a("name", String::class.java)
                    a("results", Int::class.java)
                    a("active", Boolean::class.java)
                    a("sortOrder", Int::class.java)
                    // The list field needs the PreOrderCampaignLine schema, so that class has to
                    // be created above this one; moving this block earlier would pass null.
                    b("preOrderCampaignLines", realm.i0().e("PreOrderCampaignLine"))
                }
            }

            if (schema.e("VisibilityGroup") == null)
            {
                val visibilityGroupSchema = schema.c("VisibilityGroup")
                visibilityGroupSchema?.apply {
                    a("visibilityGroupId", String::class.java, FieldAttribute.PRIMARY_KEY)
                    a("name", String::class.java)
                }
            }

            if (schema.e("SyncStatus") == null)
            {
                val syncStatusSchema = schema.c("SyncStatus")
                syncStatusSchema?.apply {
                    a("syncId", String::class.java, FieldAttribute.PRIMARY_KEY)
                    a("completedDate", Long::class.java)
                    a("startDate", Long::class.java)
                    a("page", Int::class.java)
                    a("language", String::class.java)
                }
            }

            if (schema.e("DBMaintenanceOperationStatus") == null)
            {
                val operationStatusSchema = schema.c("DBMaintenanceOperationStatus")
                operationStatusSchema?.apply {
                    a("operationId", String::class.java, FieldAttribute.PRIMARY_KEY)
                    a("startDate", Long::class.java)
                    a("endDate", Long::class.java)
                    a("message", String::class.java)
                    a("totalObjectCount", Int::class.java)
                    a("remainingObjectCount", Int::class.java)

                }
            }

            schema.e("LastPrice")?.apply {
                hasNotField(this, "type") {
                    a(it, Int::class.java)
                }

                hasNotField(this, "quantity") {
                    a(it, Double::class.java)
                }

                hasNotField(this, "unitCode") {
                    a("unitCode", String::class.java)
                }
            }

            // Covers the case where PreOrderCampaignHeader existed before without sortOrder; a
            // class created above already has it, and the check then skips it.
            schema.e("PreOrderCampaignHeader")?.apply {
                hasNotField(this, "sortOrder") {
                    a(it, Int::class.java)
                }
            }

            schema.e("PreOrderCampaignLine")?.apply {
                hasNotField(this, "sortOrder") {
                    a(it, Int::class.java)
                }
            }

            // Each type change adds a _tmp field of the new type, copies every row into it,
            // removes the old field and renames the temp field to the old name. The order matters:
            // removing first would lose the values, and the rename only succeeds once the old name
            // is free.
            schema.e("Item")?.apply {

                // Change the field type by copying values into a temporary field that then replaces the old one
                hasField(this, "vatPercentage") {
                    // The copy only happens while the stored type is still INTEGER, so a second
                    // run finds Double and leaves the field as it is.
                    if (this.i(it) == RealmFieldType.INTEGER)
                    {
                        this.a("vatPercentage_tmp", Double::class.java)
                            .q(object: y.c_2
                            {
                                override fun apply(realmObject:DynamicRealmObject)
                                {
                                    val oldItemVatPercentage = realmObject.f(it)
                                    // An Int value widens to Double without loss, for example 21
                                    // becomes 21.0.
                                    realmObject.l("vatPercentage_tmp", oldItemVatPercentage.toDouble())
                                }
                            })
                            .n(it)
                            .o("vatPercentage_tmp", it)
                    }
                }

                hasField(this, "isCampaign") {
                    if (this.i(it) == RealmFieldType.STRING)
                    {
                        this.a("isCampaign_tmp", Boolean::class.java)
                            .q(object: y.c_2
                            {
                                override fun apply(realmObject: DynamicRealmObject)
                                {
                                    val oldItemIsCampaign = realmObject.i(it)
                                    // String.toBoolean() is true only for "true" in any letter
                                    // case, so "yes", "1" or an empty string all become false.
                                    realmObject.k("isCampaign_tmp", oldItemIsCampaign.toBoolean())

                                }
                            })
                            .n(it)
                            .o("isCampaign_tmp", it)
                    }
                }


                // The new flag is set to false on every existing row through the transform, so old
                // rows start out not liked.
                hasNotField(this, "isLiked") {

                    this.a(it, Boolean::class.java).q(object:y.c_2
                    {
                        override fun apply(obj: DynamicRealmObject)
                        {
                            obj.k(it, false)
                        }
                    })
                }

                hasNotField(this, "sortOrder") {
                    this.a(it, Int::class.java)
                }

                hasNotField(this, "isHidden") {
                    this.a(it, Boolean::class.java)
                }

                hasNotField(this, "visibilityGroup") {
                    this.a(it, Int::class.java)
                }

                hasNotField(this, "brand") {
                    // Brand and VisibilityGroup are created earlier in this same migration, so
                    // these links resolve even for databases that never had those classes.
                    this.c(it, schema.e("Brand"))
                }

                hasNotField(this, "visibilityGroups") {
                    this.b(it, schema.e("VisibilityGroup"))
                }
            }


            schema.e("Customer")?.apply {
                hasNotField(this, "minimumOrderAmount") {
                    // Made not nullable, so existing rows read as 0.0 instead of null.
                    this.a(it, Double::class.java).p(it, false)
                }

                hasNotField(this, "salesAreaCode") {
                    this.a(it, String::class.java)
                }

                hasNotField(this, "shipToAdresses") {
                    // The list links to Address, which the first block of this migration creates
                    // when it is missing.
                    this.b(it, schema.e("Address"))
                }

                hasNotField(this, "blockStatus") {
                    this.a(it, Int::class.java)
                }

                hasNotField(this, "allowedVisibilityGroup") {
                    this.a(it, Int::class.java)
                }

                hasNotField(this, "allowedVisibilityGroups") {
                    this.b(it, schema.e("VisibilityGroup"))
                }

                // Removing the field drops its stored values for good.
                hasField(this, "showOnlyPriceGroupItems") {
                    this.n("showOnlyPriceGroupItems")
                }
            }

            schema.e("CrossReference")?.apply {
                hasField(this, "unitOfMeasure") {
                    // Only the field name changes to UnitOfMeasure; its type and values stay as
                    // they were.
                    this.o(it, "UnitOfMeasure")
                }
            }

            schema.e("SalesLine")?.apply {
                hasNotField(this, "note") {
                    this.a(it, String::class.java)
                }

                hasNotField(this, "preOrderCampaignNo") {
                    this.a(it, String::class.java)
                }

                hasNotField(this, "preOrderCampaignLineNo") {
                    this.a(it, Int::class.java)
                }
            }

            schema.e("SalesHeader")?.apply {
                hasNotField(this, "shipToAddressCode") {
                    this.a(it, String::class.java)
                }

                hasNotField(this, "multiUserId") {
                    this.a(it, String::class.java)
                }

                hasNotField(this, "directSalesInvoice") {
                    this.a(it, Boolean::class.java)
                }

                hasNotField(this, "directSalesAmount") {
                    this.a(it, Double::class.java)
                }

                hasNotField(this, "discount") {
                    this.a(it, Double::class.java)
                }

                hasNotField(this, "discountAmount") {
                    this.a(it, Double::class.java)
                }
            }

            schema.e("User")?.apply {
                hasNotField(this, "isMultiUserAccount") {
                    this.a(it, Boolean::class.java)
                }
            }


            schema.e("UnitOfMeasure")?.apply {
                hasNotField(this, "minimumQuantityPrices") {
                    // Unlike the other link targets, Prices is not created in this migration, so
                    // the link depends on Prices already being in the schema.
                    this.b(it, schema.e("Prices"))
                }
            }

            schema.e("Prices")?.apply {
                hasField(this, "minimumQuantity") {

                    if (this.i(it) == RealmFieldType.STRING)
                    {
                        // The temp field is made not nullable here, so every row needs a number;
                        // it keeps that setting after the rename.
                        this.a("minimumQuantity_tmp", Double::class.java)
                            .p("minimumQuantity_tmp", false)
                            .q(object: y.c_2
                            {
                                override fun apply(realmObject: DynamicRealmObject)
                                {
                                    val oldItemVatPercentage = realmObject.i(it)
                                    realmObject.l("minimumQuantity_tmp", oldItemVatPercentage.toDouble())
                                }
                            })
                            .n(it)
                            .o("minimumQuantity_tmp", it)
                    }
                }
            }

            schema.e("Campaign")?.apply {

                hasNotField(this, "code") {
                    this.a(it, String::class.java)
                }

                hasNotField(this, "type") {
                    this.a(it, Int::class.java)
                }

                hasNotField(this, "minimumQuantity") {
                    this.a(it, Double::class.java)
                }

            }
        }
    }


}
