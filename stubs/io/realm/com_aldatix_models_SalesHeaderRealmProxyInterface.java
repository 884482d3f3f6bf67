// Stand-in for the accessor interface Realm Java's annotation processor generates for com.aldatix.models.SalesHeader,
// kept in memory for the JVM build.
package io.realm;

import java.util.Date;

/** The realmGet$/realmSet$ accessors that SalesHeader defines over its stored fields. */
public interface com_aldatix_models_SalesHeaderRealmProxyInterface {
    double realmGet$discount();

    void realmSet$discount(double realmValue);

    double realmGet$amount();

    void realmSet$amount(double realmValue);

    String realmGet$comment();

    void realmSet$comment(String realmValue);

    String realmGet$customerId();

    void realmSet$customerId(String realmValue);

    int realmGet$dailyPriority();

    void realmSet$dailyPriority(int realmValue);

    Date realmGet$date();

    void realmSet$date(Date realmValue);

    String realmGet$digitalSignatureURL();

    void realmSet$digitalSignatureURL(String realmValue);

    Boolean realmGet$direcShipment();

    void realmSet$direcShipment(Boolean realmValue);

    double realmGet$directSalesAmount();

    void realmSet$directSalesAmount(double realmValue);

    boolean realmGet$directSalesInvoice();

    void realmSet$directSalesInvoice(boolean realmValue);

    double realmGet$discountAmount();

    void realmSet$discountAmount(double realmValue);

    double realmGet$grossAmount();

    void realmSet$grossAmount(double realmValue);

    String realmGet$id();

    void realmSet$id(String realmValue);

    /**
     * This stub returns a raw RealmList, while the interface Realm's annotation processor
     * generates gives the list's element type, so callers here get no element type checking from
     * the compiler.
     */
    RealmList realmGet$lines();

    void realmSet$lines(RealmList realmValue);

    String realmGet$multiUserId();

    void realmSet$multiUserId(String realmValue);

    Date realmGet$requestedShipmentDate();

    void realmSet$requestedShipmentDate(Date realmValue);

    String realmGet$shipToAddressCode();

    void realmSet$shipToAddressCode(String realmValue);

    int realmGet$status();

    void realmSet$status(int realmValue);

    int realmGet$type();

    void realmSet$type(int realmValue);

    String realmGet$userId();

    void realmSet$userId(String realmValue);

    double realmGet$vatAmount();

    void realmSet$vatAmount(double realmValue);
}
