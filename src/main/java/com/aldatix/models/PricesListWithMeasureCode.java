/*
 * Plain holder pairing a price list with the unit it belongs to, keeping the references passed to
 * the constructor.
 */
package com.aldatix.models;

import java.util.ArrayList;

public class PricesListWithMeasureCode {

    private ArrayList<Prices> prices;
    private UnitOfMeasure unitOfMeasure;

    public PricesListWithMeasureCode(ArrayList<Prices> prices, UnitOfMeasure unitOfMeasure) {
        this.prices = prices;
        this.unitOfMeasure = unitOfMeasure;
    }

    public ArrayList<Prices> getPrices() {
        return prices;
    }

    public UnitOfMeasure getUnitOfMeasure() {
        return unitOfMeasure;
    }
}
