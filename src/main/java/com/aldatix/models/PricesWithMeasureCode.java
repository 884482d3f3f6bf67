/*
 * Pairs a Prices value with a unit-of-measure code so the two can be passed around together; both
 * fields are plain mutable references that the constructor and setters store as given.
 */
package com.aldatix.models;

public class PricesWithMeasureCode {
    private Prices prices;
    private String unitOfMeasureCode;

    public PricesWithMeasureCode(Prices prices, String unitOfMeasureCode) {
        this.prices = prices;
        this.unitOfMeasureCode = unitOfMeasureCode;
    }

    public Prices getPrices() {
        return prices;
    }

    public String getUnitOfMeasureCode() {
        return unitOfMeasureCode;
    }

    public void setPrices(Prices prices) {
        this.prices = prices;
    }

    public void setUnitOfMeasureCode(String unitOfMeasureCode) {
        this.unitOfMeasureCode = unitOfMeasureCode;
    }
}
