/*
 * Realm model linking an item to a deposit item, with quantities and a unit of measure. setValues
 * fills in the linked objects from their stored ids.
 */
package com.aldatix.models;

import com.aldatix.EdafApplication;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DepositReference extends RealmObject
{
    @PrimaryKey
    public String id;

    public Item item;
    public String itemId;

    public Item deopositItem;
    public String depositItemId;
    public int depositQuantity;

    public int quantity;

    public String unitOfMeasureCode;
    public String unitOfMeasureId;
    public UnitOfMeasure UnitOfMeasure;

    public DepositReference()
    {
    }

    public void setValues()
    {
        // Each lookup gives null when no row has that id, replacing any earlier link. If this
        // object is managed, this must run inside a write transaction.
        Realm realm = EdafApplication.getRealm();
        this.deopositItem = realm.where(Item.class).equalTo("id", this.depositItemId).findFirst();
        this.item = realm.where(Item.class).equalTo("id", this.itemId).findFirst();
        this.UnitOfMeasure = realm.where(UnitOfMeasure.class).equalTo("id", this.unitOfMeasureId).findFirst();
    }
}
