// Stand-in for the accessor interface Realm Java's annotation processor generates for com.aldatix.models.Visual
// (com_aldatix_models_VisualRealmProxyInterface, named w1 in this build), kept in memory for the JVM build.
package io.realm;

/** The realmGet$/realmSet$ accessors that Visual defines over its stored fields. */
public interface w1 {
    String realmGet$url();

    void realmSet$url(String url);

    Boolean realmGet$isMain();

    void realmSet$isMain(Boolean isMain);

    int realmGet$type();

    void realmSet$type(int type);
}
