// Stand-in for the accessor interface Realm Java's annotation processor generates for com.aldatix.models.SalesLine
// (com_aldatix_models_SalesLineRealmProxyInterface, named i1 in this build), kept in memory for the JVM build.
package io.realm;

import com.aldatix.models.Item;
import com.aldatix.models.UnitOfMeasure;

/** The realmGet$/realmSet$ accessors that SalesLine defines over its stored fields. */
public interface i1 {
    String realmGet$id();

    void realmSet$id(String id);

    Item realmGet$item();

    void realmSet$item(Item item);

    int realmGet$lineNo();

    void realmSet$lineNo(int lineNo);

    String realmGet$note();

    void realmSet$note(String note);

    int realmGet$parentLineNo();

    void realmSet$parentLineNo(int parentLineNo);

    int realmGet$preOrderCampaignLineNo();

    void realmSet$preOrderCampaignLineNo(int preOrderCampaignLineNo);

    String realmGet$preOrderCampaignNo();

    void realmSet$preOrderCampaignNo(String preOrderCampaignNo);

    double realmGet$quantity();

    void realmSet$quantity(double quantity);

    String realmGet$underCostReason();

    void realmSet$underCostReason(String underCostReason);

    UnitOfMeasure realmGet$unitOfMeasure();

    void realmSet$unitOfMeasure(UnitOfMeasure unitOfMeasure);

    double realmGet$unitPrice();

    void realmSet$unitPrice(double unitPrice);
}
