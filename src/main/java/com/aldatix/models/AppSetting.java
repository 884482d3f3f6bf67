/*
 * Holds the app-wide configuration flags and values. Many flags are nullable Boolean objects, and
 * the getters supply fallbacks for missing values. A few getters return the raw field, so they can
 * yield null. Two nested enums and a set of int constants give names to the numeric codes. A
 * bitmask is expanded into the list of print-out choices.
 */
package com.aldatix.models;

import java.util.ArrayList;

public class AppSetting {

    public String applicationCurrency;
    public Boolean closedInvoicesEmail;
    public Boolean closedInvoicesPrint;
    public Boolean closedInvoicesRead;
    public Boolean orderDocumentTypeSelectionEnabled;
    public Boolean zeroUnitPriceAllowed;
    public Boolean allowBuyingOutOfStockItems;
    public Boolean doubleQuantitiesAllowed;
    public Boolean negativeQuantitiesAllowed;
    public Boolean underCostReasonAllowed;
    public Boolean requestedShipmentDateAllowed;
    public Boolean calculateDeposit;
    public Boolean directShipmentAllowed;
    public Boolean baseUnitOfMeasureSalesAllowed;
    public Boolean inventoryStatusIndicatorAllowed;
    public Boolean inventoryStatusTextAllowed;
    public Boolean inventoryStatusWithButtonInItemCardAllowed;
    public Boolean itemPriceWithButtonInItemCardAllowed;
    public Boolean ean128Enabled;
    public Boolean mailInvoiceEnabled;
    public Boolean salesCreditMemoAllowed;
    public Boolean creditLimitCheckonSalesLine;
    @Deprecated
    public Boolean applySalesPersonFilterToCustomerList;
    public Boolean opticonBarcodeReaderAllowed;
    public Boolean orderDailyPriorityAllowed;
    public Boolean allowPriceAdjustment;
    public Boolean remoteNotificationsEnabled;
    public Boolean splitSalesLinesEnabled;
    public Boolean itemLastPriceEnabled;
    public Boolean showLastPricesOnItemCard;
    public Boolean showHidePricesEnabled;
    public Boolean orderDigitalSignatureEnabled;
    public Boolean merchandisingEnabled;
    public Boolean commisionDocumentPrintAllowed;
    public Boolean openItemDetailCardWithSalesUnitOfMeasure;
    public Boolean showCostOnItemCard;
    public Boolean showOrderProfitEnabled;
    /**
     * Bitmask read by getPaymentDocumentPrintOutTypes: bit 1 adds the first choice and bit 2 adds
     * the second.
     */
    public int paymentDocumentPrintOutType;
    public boolean onlineOrderValidationRequired;
    public int inventoryStatusType;
    public int appType;
    public int itemLastPriceType;
    public int priceSelectionMethod;
    /**
     * Private, so reads go through getMinimumOrderAmountEnabled, which treats null as false.
     */
    private Boolean minimumOrderAmountEnabled;
    public String printNodeApiKey;
    public String printNodeServerId;
    public String printNodeDefaultPrinterId;
    private int locationFrequency;
    public boolean directSalesInvoiceEnabled = false;
    public boolean salesInvoiceDiscountAllowed = false;
    public String initialAppScreen="";
    public boolean newDesignEnabled=false;
    public String id;
    public boolean salesHeaderCommentEnabled=false;
    public boolean salesLineCommentEnabled=false;
    public boolean debugEnabled=false;
    public boolean showRoomEnabled;
    public boolean itemPriceGroupSelectionEnabled=false;
    public boolean paymentsEnabled;
    public int applySalesPersonFilterToCustomerType = 0;

    /**
     * Returns the raw field, so callers may get null.
     */
    public Boolean getShowCostOnItemCard() {
        return showCostOnItemCard;
    }

    public Boolean getAllowPriceAdjustment() {
        // Unlike most flags here, a missing value means allowed.
        return allowPriceAdjustment == null ? true : allowPriceAdjustment;
    }

    /**
     * Returns the raw field without a fallback.
     */
    public Boolean getAllowBuyingOutOfStockItems(){
        return allowBuyingOutOfStockItems;
    }

    public int getInventoryStatusType() {
        return inventoryStatusType;
    }
    public Boolean getNegativeQuantitiesAllowed(){
        // Writes the false fallback back into the field, so later direct reads see false instead
        // of null.
        if (negativeQuantitiesAllowed == null) {
            negativeQuantitiesAllowed = false;
        }
        return negativeQuantitiesAllowed;
    }
    public int getLocationFrequency() {
        // The stored value is scaled by 1000; for example, 30 becomes 30000.
        return locationFrequency*1000;
    }
    /**
     * Its values match the int codes stored in itemLastPriceType.
     */
    public enum ItemLastPriceType{
        Disabled(0),
        Offline(1),
        Online(2),
        OfflineAndOnline(3);

        private int value;

        ItemLastPriceType(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * True for codes 1 and 3, the two types that include the offline source.
     */
    public boolean hasOfflineLastPriceType(){
        return this.itemLastPriceType == ItemLastPriceType.Offline.getValue() ||
                this.itemLastPriceType == ItemLastPriceType.OfflineAndOnline.getValue();
    }

    public enum PriceSelectionType{
        PriceSelectionTypeBestPrice(0),
        PriceSelectionTypeVertical(1);

        private int value;

        PriceSelectionType(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }

    }

    public Boolean getMailInvoiceEnabled() {

        if (mailInvoiceEnabled == null) {
            // The fallback is saved into the field, as in getNegativeQuantitiesAllowed.
            mailInvoiceEnabled = false;
        }

        return mailInvoiceEnabled;
    }

    /**
     * Returns the raw field without a fallback.
     */
    public Boolean getMerchandisingEnabled() {
        return merchandisingEnabled;
    }

    public Boolean getMinimumOrderAmountEnabled() {

        return minimumOrderAmountEnabled == null ? false : minimumOrderAmountEnabled;
    }

    public Boolean getShowLastPriceOnItemCard() {

        return showLastPricesOnItemCard == null ? false : showLastPricesOnItemCard;
    }

    public Boolean getShowOrderProfitEnabled() {
        return showOrderProfitEnabled == null ? false : showOrderProfitEnabled;
    }

    @Deprecated
    public Boolean getApplySalesPersonFilterToCustomerList() {
        return applySalesPersonFilterToCustomerList == null ? false : applySalesPersonFilterToCustomerList;
    }

    public String getApplicationCurrency() {
        // Falls back to a fixed currency symbol when none is set.
        return applicationCurrency == null ? "\u20ac" : applicationCurrency;
    }

    public enum InitialAppScreenType{
        Categories("categories"),
        Basket("basket"),
        Orders("orders"),
        Campaigns("campaigns");

        private String value;
        InitialAppScreenType(String s) {
            this.value = s;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Named int codes 0 to 2 for customer filtering.
     */
    public class CustomerFilterTypes{
        public static final int NONE = 0;
        public static final int FOR_SALES_PERSON = 1;
        public static final int FOR_SALES_AREA = 2;
    }
    /**
     * Builds a new list on every call, in fixed order. For example, a value of 3 gives both
     * entries, and 0 gives an empty list.
     */
    public ArrayList<ListData> getPaymentDocumentPrintOutTypes() {

        ArrayList<ListData> types = new ArrayList<>();

        if((paymentDocumentPrintOutType & 1) == 1 ){
            types.add(new ListData("PDF","0"));
        }

        if((paymentDocumentPrintOutType & 2) == 2 ){
            types.add(new ListData("Zebra","1"));
        }

        return types;
    }
}
