/*
 * Stores a campaign pricing record in Realm and resolves its item from the item id.
 */
package com.aldatix.models;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Campaign extends RealmObject {

    @PrimaryKey
    public String id;
    public String code;
    public String itemId;
    public int type;
    public double salesPrice;
    public String unitOfMeasureCode;
    public int discountPercentage;
    public String startingDate;
    public String endingDate;
    public double campaignPrice;
    public String comment;
    public double minimumQuantity;

    public Item getItem(Realm realm){
        // findFirst gives null when no item matches, so callers must handle a missing item.
        return Item.getItemQuery(realm, itemId, false).findFirst();
    }
}
