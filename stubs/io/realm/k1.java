// Stand-in for the accessor interface Realm Java's annotation processor generates for com.aldatix.models.SyncStatues
// (com_aldatix_models_SyncStatuesRealmProxyInterface, named k1 in this build), kept in memory for the JVM build.
package io.realm;

/** The realmGet$/realmSet$ accessors that SyncStatues defines over its stored fields. */
public interface k1 {
    String realmGet$id();

    void realmSet$id(String id);

    String realmGet$value();

    void realmSet$value(String value);
}
