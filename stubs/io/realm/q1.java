// Stand-in for the accessor interface Realm Java's annotation processor generates for com.aldatix.models.UnitOfMeasure
// (com_aldatix_models_UnitOfMeasureRealmProxyInterface, named q1 in this build), kept in memory for the JVM build.
package io.realm;

/** The realmGet$/realmSet$ accessors that UnitOfMeasure defines over its stored fields. */
public interface q1 {
    String realmGet$id();

    void realmSet$id(String id);

    String realmGet$code();

    void realmSet$code(String code);

    String realmGet$name();

    void realmSet$name(String name);

    double realmGet$price();

    void realmSet$price(double price);

    Double realmGet$quantityPer();

    void realmSet$quantityPer(Double quantityPer);

    RealmList realmGet$prices();

    void realmSet$prices(RealmList prices);

    RealmList realmGet$minimumQuantityPrices();

    void realmSet$minimumQuantityPrices(RealmList minimumQuantityPrices);
}
