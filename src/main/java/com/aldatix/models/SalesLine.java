/*
 * Models one order line stored in Realm: an item, a unit of measure, a quantity and an optional
 * line price, plus the money and text values derived from them. Every amount flows from
 * getActualPrice, which weighs the line's own unitPrice against the unit's quantity-tier price and
 * base price. getLineAmount, getVatAmount and getGrossAmount build on that price, and getJson
 * sends the same price out. Display methods read the current user's price settings through
 * AppUtils and VAT reads the selected customer, so both must be available before these are called.
 * Fields are read and written through realmGet$/realmSet$ so a Realm proxy can intercept them.
 */
package com.aldatix.models;

import androidx.annotation.Nullable;

import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.utils.WHFormatter;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.annotations.PrimaryKey;
import io.realm.i1;
import io.realm.internal.RealmObjectProxy;

import java.math.BigDecimal;
import java.util.UUID;

public class SalesLine extends RealmObject implements i1 {
    /**
     * Assigned a random UUID string by both initWithItem overloads; the no-argument constructor
     * leaves it unset.
     */
    @PrimaryKey
    public String id;

    public String preOrderCampaignNo;
    public int preOrderCampaignLineNo;

    public int lineNo;
    public UnitOfMeasure unitOfMeasure;
    public Item item;
    public double quantity;
    @Nullable
    public String note;
    /**
     * Both factory methods set this to 0; getJson exports it unchanged.
     */
    public int parentLineNo;

    public double unitPrice;
    @Nullable
    public String underCostReason;

    public SalesLine() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Defaults go through the realmSet$ accessors rather than the fields, so a proxy subclass
        // whose context was injected just above also receives them. The value -1 marks the line as
        // having no price of its own.
        realmSet$unitPrice(-1);
        realmSet$note("");
        realmSet$preOrderCampaignNo("");
        realmSet$preOrderCampaignLineNo(0);
    }

    /**
     * Builds a new, unmanaged line with a fresh UUID. The campaign number and campaign line keep
     * the constructor's "" and 0, and unitPrice stays -1 so the unit's prices decide.
     */
    public static SalesLine initWithItem(Item item, UnitOfMeasure unit, int lineNo, double quantity) {
        SalesLine salesLine = new SalesLine();

        salesLine.realmSet$id(UUID.randomUUID().toString());
        salesLine.realmSet$parentLineNo(0);
        salesLine.realmSet$underCostReason("");
        salesLine.realmSet$item(item);
        salesLine.realmSet$unitOfMeasure(unit);
        salesLine.realmSet$lineNo(lineNo);
        salesLine.realmSet$quantity(quantity);

        return salesLine;
    }

    /**
     * Same as the four-argument overload, but also records the pre-order campaign number and
     * campaign line.
     */
    public static SalesLine initWithItem(Item item, UnitOfMeasure unit, int lineNo, double quantity, String preOrderCampaignNo, int preOrderCampaignLineNo) {
        SalesLine salesLine = new SalesLine();

        salesLine.realmSet$id(UUID.randomUUID().toString());
        salesLine.realmSet$parentLineNo(0);
        salesLine.realmSet$underCostReason("");
        salesLine.realmSet$item(item);
        salesLine.realmSet$unitOfMeasure(unit);
        salesLine.realmSet$lineNo(lineNo);
        salesLine.realmSet$quantity(quantity);
        salesLine.realmSet$preOrderCampaignLineNo(preOrderCampaignLineNo);
        salesLine.realmSet$preOrderCampaignNo(preOrderCampaignNo);

        return salesLine;
    }

    public static RealmQuery<SalesLine> getSalesLineListByUnitOfMeasure(Realm realm, String unitCode) {
        RealmQuery<SalesLine> query = realm.where(SalesLine.class);

        return query;
    }

    /**
     * Chooses the price per unit. Line price 5 with tier 4 gives 4, and line price 5 with no tier
     * (0) gives 5. No line price (-1) with tier 4 and unit price 6 gives 4, and no line price with
     * no tier falls through to the unit price 6. Any exception in the tier lookup also ends at the
     * unit's base price.
     */
    public double getActualPrice() {
        try {
            double quantityLimitedPrice = this.realmGet$unitOfMeasure().getMinimumQuantityPriceForQuantity(realmGet$quantity());
            // A negative unit price means no price was set on the line itself
            if (realmGet$unitPrice() >= 0) {
                if (quantityLimitedPrice > 0) {
                    return Math.min(quantityLimitedPrice, realmGet$unitPrice());
                } else {
                    return realmGet$unitPrice();
                }
            } else {
                if (quantityLimitedPrice > 0) {
                    return Math.min(quantityLimitedPrice, realmGet$unitOfMeasure().realmGet$price());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return realmGet$unitOfMeasure().realmGet$price();
    }

    public BigDecimal getLineAmount() {
        // Both doubles are converted with BigDecimal.valueOf, which uses their decimal string
        // forms, so 3 × 2.5 yields 7.50.
        return BigDecimal.valueOf(realmGet$quantity()).multiply(BigDecimal.valueOf(getActualPrice()));
    }

    public BigDecimal getVatAmount(){
        // EU customers are charged no VAT here. Otherwise the product is computed in double before
        // conversion, so any double rounding carries into the BigDecimal; 19% on 2 × 5.0 gives
        // about 1.9.
        if (!AppUtils.getSelectedCustomer().isEuCustomer){
            return BigDecimal.valueOf(realmGet$item().vatPercentage / 100.0 * realmGet$quantity() * getActualPrice());
        } else {
            return BigDecimal.ZERO;
        }
    }

    public BigDecimal getGrossAmount(){
        // Gross is net line amount plus VAT, both derived from the same actual price.
        return getLineAmount().add(getVatAmount());
    }

    public String getGrossAmountText(){
        // Shows "-" unless the user may see prices and also has the showPrice preference on, as
        // combined by getShowPrices.
        if (!AppUtils.getUser().getShowPrices()){
            return "-";
        }
        return AppUtils.formatPrice(getGrossAmount().doubleValue());
    }

    public String getVatAmountText(){
        if (!AppUtils.getUser().getShowPrices()){
            return "-";
        }
        return AppUtils.formatPrice(getVatAmount().doubleValue());
    }

    public String getCalcutationStr() {
        String priceStr;
        // Checks the same two conditions as getShowPrices directly. The result reads price, " x ",
        // quantity, with "--" in place of the price when it is hidden.
        if (AppUtils.getUser().isPriceAllowed && AppUtils.getUser().getShowPrice()) {
            priceStr = AppUtils.formatPrice(getActualPrice());
        } else {
            priceStr = "--";
        }
        String quantityStr = AppUtils.formatQuantity(realmGet$quantity());

        return priceStr + " x " + quantityStr;
    }

    public String getTaxStr() {
        String taxStr;
        // With prices visible, the VAT rate goes through WHFormatter with arguments 0 and 3 and
        // gets a percent sign. Otherwise the raw double is shown without one.
        if (AppUtils.getUser().isPriceAllowed && AppUtils.getUser().getShowPrice()) {
            taxStr = WHFormatter.stringFromNumber(BigDecimal.valueOf(realmGet$item().vatPercentage), 0, 3) + "%";
        } else {
            taxStr = String.valueOf(realmGet$item().vatPercentage);
        }
        return taxStr;
    }

    /**
     * Serializes the line for sending. The actual price is computed once and reused for unitPrice
     * and amount, so both agree, and amount matches getLineAmount. A null underCostReason or note
     * becomes an empty string.
     */
    public JsonObject getJson() {
        JsonObject json = new JsonObject();

        double actualPrice = this.getActualPrice();
        json.addProperty("unitOfMeasureCode", this.realmGet$unitOfMeasure().realmGet$code());
        json.addProperty("unitPrice", actualPrice);
        json.addProperty("quantity", this.realmGet$quantity());
        json.addProperty("itemId", this.realmGet$item().id);
        json.addProperty("amount", BigDecimal.valueOf(actualPrice).multiply( BigDecimal.valueOf(this.realmGet$quantity())));
        json.addProperty("vatPercentage", this.realmGet$item().vatPercentage);
        json.addProperty("lineNo", this.realmGet$lineNo());
        json.addProperty("parentLineNo", this.realmGet$parentLineNo());
        json.addProperty("underCostReason", this.realmGet$underCostReason() != null ? this.realmGet$underCostReason() : "");
        json.addProperty("note", this.realmGet$note() != null ? this.realmGet$note() : "");
        return json;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public Item realmGet$item() {
        return item;
    }

    @Override
    public int realmGet$lineNo() {
        return lineNo;
    }

    @Override
    public String realmGet$note() {
        return note;
    }

    @Override
    public int realmGet$parentLineNo() {
        return parentLineNo;
    }

    @Override
    public int realmGet$preOrderCampaignLineNo() {
        return preOrderCampaignLineNo;
    }

    @Override
    public String realmGet$preOrderCampaignNo() {
        return preOrderCampaignNo;
    }

    @Override
    public double realmGet$quantity() {
        return quantity;
    }

    @Override
    public String realmGet$underCostReason() {
        return underCostReason;
    }

    @Override
    public UnitOfMeasure realmGet$unitOfMeasure() {
        return unitOfMeasure;
    }

    @Override
    public double realmGet$unitPrice() {
        return unitPrice;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$item(Item item) {
        this.item = item;
    }

    @Override
    public void realmSet$lineNo(int lineNo) {
        this.lineNo = lineNo;
    }

    @Override
    public void realmSet$note(String note) {
        this.note = note;
    }

    @Override
    public void realmSet$parentLineNo(int parentLineNo) {
        this.parentLineNo = parentLineNo;
    }

    @Override
    public void realmSet$preOrderCampaignLineNo(int preOrderCampaignLineNo) {
        this.preOrderCampaignLineNo = preOrderCampaignLineNo;
    }

    @Override
    public void realmSet$preOrderCampaignNo(String preOrderCampaignNo) {
        this.preOrderCampaignNo = preOrderCampaignNo;
    }

    @Override
    public void realmSet$quantity(double quantity) {
        this.quantity = quantity;
    }

    @Override
    public void realmSet$underCostReason(String underCostReason) {
        this.underCostReason = underCostReason;
    }

    @Override
    public void realmSet$unitOfMeasure(UnitOfMeasure unitOfMeasure) {
        this.unitOfMeasure = unitOfMeasure;
    }

    @Override
    public void realmSet$unitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }
}
