/*
 * Realm-persisted record of a past price for an item and customer, rendered by getPrice with a
 * type-dependent format.
 */
package com.aldatix.models;

import com.aldatix.shared.utils.AppUtils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class LastPrice extends RealmObject {

    @PrimaryKey
    public String id;
    public String itemId;
    public String customerId;
    public double price;
    public String unitCode;
    public int type;
    public String date;
    public String documentNo;
    public double quantity;

    public String getPrice() {
        // For type 3 the factor (2 - type) is -1, so the formatted value is the negated absolute
        // price after a "/ " prefix.
        if (type == 3) {
            return "/ " + AppUtils.formatPrice((2 - type) * Math.abs(price));
        } else {
            return AppUtils.formatPrice(Math.abs(price));
        }
    }

}
