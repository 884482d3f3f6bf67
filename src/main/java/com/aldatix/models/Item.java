/*
 * Realm-persisted catalogue item whose stored fields (stock, units, flags, visuals, VAT) feed
 * helpers that build display strings, colours, prices and queries. Fields marked @Ignore are not
 * persisted and act as per-instance caches: getVisual, getInventoryTxt,
 * getInventoryWithSalesUnitOfMeasure and getMesaurementDescription fill them on first use and
 * return the cached value afterwards, so later changes to the underlying fields are not seen by
 * the same instance. Several helpers read objSalesunitOfMeasure and objBaseUnitOfMeasure directly,
 * so those must be set before text is built. The static query builders hide hidden items unless
 * seller mode is on.
 */
package com.aldatix.models;

import com.baktat.blgstuttgart.R;
import com.aldatix.managers.TranslationManager;
import com.aldatix.shared.utils.AppUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.text.DecimalFormat;

public class Item extends RealmObject {

    public static final String PrimaryKey = "id";

    public String categoryId;
    public String subCategoryId;
    public Brand brand;
    @PrimaryKey
    public String id;
    public String name;
    public String description;
    public int inventoryStatus;
    public int inventoryQuantity;

    public int sortOrder;

    public Boolean isDeleted;
    public String searchDescription;
    public String search;
    public String salesunitOfMeasure;
    public String baseUnitOfMeasure;
    public Boolean isNew;
    public boolean isLiked;
    public Boolean isDeposit;
    public Boolean hasDeposit;
    public Boolean qtyInKgFrom128Ean;
    public boolean isHidden;
    public int visibilityGroup;
    public Boolean soldToCustomer;

    public boolean isCampaign;

    public UnitOfMeasure objBaseUnitOfMeasure;
    public UnitOfMeasure objSalesunitOfMeasure;

    public double vatPercentage;

    /**
     * Cache for getInventoryTxt; null means not yet computed, while an empty string is a valid
     * cached result.
     */
    @Ignore
    private String inventoryTxt;
    @Ignore
    private String inventorySalesUnitTxt;
    @Ignore
    private String mesaurementDescriptionTxt;
    @Ignore
    private String itemVisual;

    public RealmList<Visual> itemVisuals;

    public RealmList<VisibilityGroup> visibilityGroups;
    public RealmList<UnitOfMeasure> itemUnitOfMeasures;

    public double cost;


    /**
     * Returns the cached URL, else the URL of the first visual flagged isMain, else the
     * placeholder; the placeholder is cached too, so visuals added later are not picked up.
     */
    public String getVisual() {
        if (itemVisual != null)
            return itemVisual;
        if (itemVisuals != null) {
            Visual visual = itemVisuals.where().equalTo("isMain", true).findFirst();
            if (visual != null) {
                if (visual.url != null)
                    return itemVisual = visual.url;
            }
        }

        itemVisual = "placeholder-300x300.png";
        return "placeholder-300x300.png";
    }

    /**
     * Statuses 1 to 3 map to fixed colours; any other status falls back to quantity, e.g. status 0
     * with quantity 5 gives transparent, with quantity 0 gives error.
     */
    public int getInventoryStatusColor() {
        if (inventoryStatus == 1)
            return R.color.success;
        else if (inventoryStatus == 2)
            return R.color.warning;
        else if (inventoryStatus == 3)
            return R.color.error;
        else if (inventoryQuantity > 0)
            return R.color.colorTransparent;
        else
            return R.color.error;
    }

    /**
     * Realm needs a public no-argument constructor; nulling the caches makes every lazy getter
     * compute on first call.
     */
    public Item() {
        brand = null;
        inventoryTxt = null;
        mesaurementDescriptionTxt = null;
        itemVisual = null;
        isLiked = false;
    }

    /**
     * Unlike getSalesUnitOfMeasure, this skips objSalesunitOfMeasure and always looks the code up
     * in itemUnitOfMeasures, returning null when no entry matches.
     */
    public UnitOfMeasure getSalesUnitOfMeasureForUpdate() {
        return itemUnitOfMeasures.where().equalTo("code", salesunitOfMeasure).findFirst();
    }

    public UnitOfMeasure getBaseUnitOfMeasureForUpdate() {
        return itemUnitOfMeasures.where().equalTo("code", baseUnitOfMeasure).findFirst();
    }

    /**
     * Resolution order: stored base-unit object, then the entry in itemUnitOfMeasures matching
     * baseUnitOfMeasure, then the sales unit, so a missing base unit falls back to the sales unit.
     */
    public UnitOfMeasure getBaseUnitOfMeasure() {

        if (objBaseUnitOfMeasure != null)
            return objBaseUnitOfMeasure;

        UnitOfMeasure unitOfMeasurement =
                itemUnitOfMeasures.where().equalTo("code", baseUnitOfMeasure).findFirst();
        if (unitOfMeasurement != null)
            return unitOfMeasurement;
        else
            return getSalesUnitOfMeasure();
    }

    public UnitOfMeasure getSalesUnitOfMeasure() {

        if (objSalesunitOfMeasure != null)
            return objSalesunitOfMeasure;

        return itemUnitOfMeasures.where().equalTo("code", salesunitOfMeasure).findFirst();
    }

    /**
     * Reads the setting: type 0 gives an empty string, type 2 gives a translated status label, and
     * any other value gives numeric quantities. The result is cached in inventoryTxt.
     */
    public String getInventoryTxt() {
        if (inventoryTxt != null) {
            return inventoryTxt;
        }

        // Setting 0 caches an empty string so the setting is not read again for this instance.
        if (AppUtils.getAppSetting().getInventoryStatusType() == 0) {
            inventoryTxt = "";
            return "";
        }

        // Status labels are returned without caching, so setting 2 re-reads the setting and
        // translates on every call.
        if (AppUtils.getAppSetting().getInventoryStatusType() == 2) {

            switch (inventoryStatus) {
                case 1:
                    return TranslationManager.translate("OnStock");
                case 2:
                    return TranslationManager.translate("Limited");
                case 3:
                    return TranslationManager.translate("InTransit");
                case 4:
                    return "";
                case 5:
                    return "";
                default:
                    return "";
            }
        }

        StringBuilder inventory = new StringBuilder();

        DecimalFormat df = new DecimalFormat("#.##");

        // Requires objSalesunitOfMeasure to be non-null; the quantity is divided by quantityPer
        // and shown with up to two decimals.
        inventory.append(df.format((inventoryQuantity / objSalesunitOfMeasure.quantityPer)));
        inventory.append(" ");
        inventory.append(objSalesunitOfMeasure.name);

        // The base-unit figure is added only when a base unit exists and differs in code, giving
        // text shaped like "quantity unit / quantity unit".
        if (objBaseUnitOfMeasure != null && !objSalesunitOfMeasure.code.equals(objBaseUnitOfMeasure.code)) {
            inventory.append(" / ");
            inventory.append(df.format((inventoryQuantity / objBaseUnitOfMeasure.quantityPer)));
            inventory.append(" ");
            inventory.append(objBaseUnitOfMeasure.name);
        }

        inventoryTxt = inventory.toString();
        return inventoryTxt;
    }

    /**
     * Same as getInventoryTxt but shows the sales-unit figure only. It keeps its own cache
     * field.
     */
    public String getInventoryWithSalesUnitOfMeasure() {
        if (inventorySalesUnitTxt != null) {
            return inventorySalesUnitTxt;
        }

        if (AppUtils.getAppSetting().getInventoryStatusType() == 0) {
            inventorySalesUnitTxt = "";
            return "";
        }

        if (AppUtils.getAppSetting().getInventoryStatusType() == 2) {

            switch (inventoryStatus) {
                case 1:
                    return TranslationManager.translate("OnStock");
                case 2:
                    return TranslationManager.translate("Limited");
                case 3:
                    return TranslationManager.translate("InTransit");
                case 4:
                    return "";
                case 5:
                    return "";
                default:
                    return "";
            }
        }

        StringBuilder inventory = new StringBuilder();

        DecimalFormat df = new DecimalFormat("#.##");

        // Same precondition as getInventoryTxt: objSalesunitOfMeasure must be non-null when the
        // setting is neither 0 nor 2.
        inventory.append(df.format((inventoryQuantity / objSalesunitOfMeasure.quantityPer)));
        inventory.append(" ");
        inventory.append(objSalesunitOfMeasure.name);
        inventorySalesUnitTxt = inventory.toString();
        return inventorySalesUnitTxt;
    }

    public String getMesaurementDescription() {

        if (mesaurementDescriptionTxt != null)
            return mesaurementDescriptionTxt;

        StringBuilder stringBuilder;
        // Both unit objects must be non-null; equal codes give just the sales unit name, otherwise
        // e.g. quantityPer 6 gives "salesName (6 x baseName)".
        if (objBaseUnitOfMeasure.code.equals(objSalesunitOfMeasure.code)) {

            stringBuilder = new StringBuilder();

            stringBuilder.append(objSalesunitOfMeasure.name);

        } else {
            stringBuilder = new StringBuilder();

            stringBuilder.append(objSalesunitOfMeasure.name);
            stringBuilder.append(" ");

            stringBuilder.append("(");
            stringBuilder.append(AppUtils.formatQuantity(objSalesunitOfMeasure.quantityPer));
            stringBuilder.append(" x ");
            stringBuilder.append(objBaseUnitOfMeasure.name);
            stringBuilder.append(")");
        }

        mesaurementDescriptionTxt = stringBuilder.toString();

        return mesaurementDescriptionTxt;
    }

    /**
     * Call after name and id are set; the accent-stripped name plus id make up the text stored in
     * search.
     */
    public void setSearch() {
        search = AppUtils.stripAccents(name) + " " + id;
    }

    public String getVatPercentageStr() {
        return AppUtils.formatQuantity(vatPercentage) + " %";
    }

    /**
     * A minimum-quantity price above zero competes with the unit price and the lower wins, e.g.
     * tier 8 and unit price 10 give 8; zero or below means no tier, giving 10.
     */
    public double getActualPrice(UnitOfMeasure unitOfMeasure, double qty, String customerId) {
        double price = 0;

        double minQtyCalculatedPrice = unitOfMeasure.getMinimumQuantityPriceForQuantity(qty);

        if(minQtyCalculatedPrice>0){
            price = Math.min(minQtyCalculatedPrice, unitOfMeasure.price);
        }else{
            price = unitOfMeasure.price;
        }

        return price;
    }


    /**
     * Returns "--" when the user may not see prices and "-" when the sales price equals -99.
     */
    public String getPriceForUnits() {
        if (AppUtils.getUser().isPriceAllowed && AppUtils.getUser().getShowPrice()) {
            if (objSalesunitOfMeasure.price != -99) {
                // With differing units, price is divided by quantityPer, e.g. price 12 and
                // quantityPer 6 show 2 in the new design and "12 / 2" otherwise.
                if (objBaseUnitOfMeasure.code.equals(objSalesunitOfMeasure.code)) {
                    return AppUtils.formatPrice(objSalesunitOfMeasure.price);
                } else {
                    if (AppUtils.getAppSetting().newDesignEnabled)
                        return AppUtils.formatPrice(objSalesunitOfMeasure.price / objSalesunitOfMeasure.quantityPer);
                    else
                        return AppUtils.formatPrice(objSalesunitOfMeasure.price) + " / " + AppUtils.formatPrice(objSalesunitOfMeasure.price / objSalesunitOfMeasure.quantityPer);
                }
            } else {
                return "-";
            }
        } else {
            return "--";
        }
    }

    /**
     * Maps a null stored flag to false so callers can unbox the result.
     */
    public Boolean getSoldToCustomer() {
        if (soldToCustomer == null)
            return false;

        return soldToCustomer;
    }

    /**
     * Outside seller mode hidden items are filtered out; seller mode sees all items.
     */
    public static RealmQuery<Item> getItemsQuery(Realm realm, boolean isSellerMode) {
        RealmQuery<Item> itemsQuery = realm.where(Item.class);
        if (!isSellerMode) {
            itemsQuery.and().equalTo("isHidden", false);
        }
        return itemsQuery;
    }

    public static RealmQuery<Item> getItemQuery(Realm realm, String itemId, boolean isSellerMode) {
        RealmQuery<Item> itemQuery = realm.where(Item.class).equalTo("id", itemId);
        if (!isSellerMode) {
            itemQuery.and().equalTo("isHidden", false);
        }
        return itemQuery;
    }
}
