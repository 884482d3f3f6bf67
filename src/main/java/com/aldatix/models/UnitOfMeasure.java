/*
 * A Realm-stored unit with a base price and two lists of Prices rows. Rows are matched by type 1
 * with the customer id as code, type 2 with the price group as code, or type 3 with no code
 * condition. setPricesAfterCustomerChanged rewrites the base price from the prices list.
 * getMinimumQuantityPriceForQuantity picks a quantity-tier price from minimumQuantityPrices, which
 * SalesLine.getActualPrice compares with the line price. Both read the price selection method from
 * AppUtils.getAppSetting and the selected customer from AppUtils, so those must be available.
 */
package com.aldatix.models;

import com.aldatix.shared.utils.AppUtils;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.q1;

public class UnitOfMeasure extends RealmObject implements q1 {
    @PrimaryKey
    public String id;
    public String code;
    public String name;
    /**
     * Base price per unit. setPricesAfterCustomerChanged overwrites it and sets 0 when no entry
     * matches.
     */
    public double price;
    public Double quantityPer;
    public RealmList<Prices> prices;
    public RealmList<Prices> minimumQuantityPrices;

    public UnitOfMeasure() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Does nothing unless AppUtils.isAppTypeOne() is true. With a customer row at 9, a price group
     * row at 8 and a general row at 10, the vertical method gives 9 and any other method gives 8.
     */
    public void setPricesAfterCustomerChanged(String customerId, String priceGroup) {
        if (!AppUtils.isAppTypeOne()) return;

        // Vertical selection sorts matches by type ascending, so a customer price wins over a
        // group price, which wins over a type-3 price. This branch reads the customer from
        // AppUtils rather than from the method's parameters.
        if (AppUtils.getAppSetting().priceSelectionMethod == AppSetting.PriceSelectionType.PriceSelectionTypeVertical.getValue()) {
            try {
                realmSet$price(((Prices) realmGet$prices().where()
                        .beginGroup()
                        .equalTo("type", 1)
                        .and()
                        .equalTo("code", (AppUtils.getSelectedCustomer().id))
                        .endGroup()
                        .or()
                        .beginGroup()
                        .equalTo("type", 2)
                        .and()
                        .equalTo("code", (AppUtils.getSelectedCustomer().priceGroup))
                        .endGroup()
                        .or()
                        .equalTo("type", 3)
                        .sort("type", Sort.ASCENDING)
                        .findFirst()).price);
            } catch (Exception e) {
                // When nothing matches, findFirst returns null and the field access throws, so the
                // exception lands here and the price becomes 0.
                realmSet$price(0);
            }
        } else {
            // Other selection methods take the lowest price among all matching rows, using
            // customerId and priceGroup as passed in.
            try {
                realmSet$price(realmGet$prices().where()
                        .beginGroup()
                        .equalTo("type", 1)
                        .equalTo("code", customerId)
                        .endGroup()
                        .or()
                        .beginGroup()
                        .equalTo("type", 2)
                        .equalTo("code", priceGroup)
                        .endGroup()
                        .or()
                        .equalTo("type", 3)
                        .min("price")
                        .doubleValue());
            } catch (Exception e) {
                // min returns null when nothing matches, so doubleValue throws and the price
                // becomes 0.
                realmSet$price(0);
            }
        }
    }

    /**
     * Returns 0 in three cases: the list is empty, no tier for this customer has minimumQuantity
     * at or below quantity, or the selection method is neither best-price nor vertical. Callers
     * treat 0 as no tier price. With type-3 tiers at minimumQuantity 10 for 4.5 and 50 for 4.0,
     * quantity 20 gives 4.5, and quantity 60 gives 4.0 in best-price mode.
     */
    public double getMinimumQuantityPriceForQuantity(double quantity) {
        if (realmGet$minimumQuantityPrices().size() > 0) {
            Prices value = null;
            // Best-price mode sorts the matching tiers by price, so the lowest one is taken.
            if (AppUtils.getAppSetting().priceSelectionMethod == AppSetting.PriceSelectionType.PriceSelectionTypeBestPrice.getValue()) {
                value = (Prices) realmGet$minimumQuantityPrices().where().lessThanOrEqualTo("minimumQuantity", quantity).and()
                        .beginGroup()
                        .beginGroup().equalTo("type", 1)
                        .and()
                        .equalTo("code", (AppUtils.getSelectedCustomer().id))
                        .endGroup().or()
                        .beginGroup()
                        .equalTo("type", 2)
                        .and()
                        .equalTo("code", (AppUtils.getSelectedCustomer().priceGroup))
                        .endGroup().or()
                        .equalTo("type", 3)
                        .endGroup()
                        .sort("price", Sort.ASCENDING)
                        .findFirst();
            } else if (AppUtils.getAppSetting().priceSelectionMethod == AppSetting.PriceSelectionType.PriceSelectionTypeVertical.getValue()) {
                // Vertical mode takes the tier with the lowest type among those reached by
                // quantity. A customer tier therefore beats a group tier even when the group tier
                // is cheaper.
                value = (Prices) realmGet$minimumQuantityPrices().where().lessThanOrEqualTo("minimumQuantity", quantity).and()
                        .beginGroup()
                        .beginGroup().equalTo("type", 1)
                        .and()
                        .equalTo("code", (AppUtils.getSelectedCustomer().id))
                        .endGroup().or()
                        .beginGroup()
                        .equalTo("type", 2)
                        .and()
                        .equalTo("code", (AppUtils.getSelectedCustomer().priceGroup))
                        .endGroup().or()
                        .equalTo("type", 3)
                        .endGroup()
                        .sort("type", Sort.ASCENDING)
                        .findFirst();
            }
            if (value != null) {
                return value.price;
            }
        }
        return 0;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public String realmGet$code() {
        return code;
    }

    @Override
    public void realmSet$code(String code) {
        this.code = code;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public double realmGet$price() {
        return price;
    }

    @Override
    public void realmSet$price(double price) {
        this.price = price;
    }

    @Override
    public Double realmGet$quantityPer() {
        return quantityPer;
    }

    @Override
    public void realmSet$quantityPer(Double quantityPer) {
        this.quantityPer = quantityPer;
    }

    @Override
    public RealmList realmGet$prices() {
        return prices;
    }

    @Override
    public void realmSet$prices(RealmList prices) {
        this.prices = prices;
    }

    @Override
    public RealmList realmGet$minimumQuantityPrices() {
        return minimumQuantityPrices;
    }

    @Override
    public void realmSet$minimumQuantityPrices(RealmList minimumQuantityPrices) {
        this.minimumQuantityPrices = minimumQuantityPrices;
    }
}
