/*
 * Realm-persisted price row with a type and optional minimum quantity, linked back to
 * UnitOfMeasure objects through two backlink collections.
 */
package com.aldatix.models;

import com.aldatix.shared.utils.AppUtils;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

public class Prices extends RealmObject {


    @PrimaryKey
    public String id;
    public int type;
    public String code;
    /**
     * Boxed so a row can have no minimum quantity at all.
     */
    public Double minimumQuantity;
    public double price;

    /**
     * Realm fills these backlinks with the unit objects whose "prices" or "minimumQuantityPrices"
     * lists contain this row; they must stay final.
     */
    @LinkingObjects("prices")
    public final RealmResults<UnitOfMeasure> unitOfMeasuresPrices = null;

    @LinkingObjects("minimumQuantityPrices")
    public final RealmResults<UnitOfMeasure> unitOfMeasuresMinimumQtyPrices = null;

    public String getPrice() {
        if (type == 3) {
            // Type 3 shows the absolute price with a "- " prefix.
            return "- " + AppUtils.formatPrice(Math.abs(price));
        } else {
            return AppUtils.formatPrice(Math.abs(price));
        }
    }

    public String getCode() {
        return code;
    }
}
