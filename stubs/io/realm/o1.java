// Stand-in for the accessor interface Realm Java's annotation processor generates for com.aldatix.models.Translation
// (com_aldatix_models_TranslationRealmProxyInterface, named o1 in this build), kept in memory for the JVM build.
package io.realm;

/** The realmGet$/realmSet$ accessors that Translation defines over its stored fields. */
public interface o1 {
    String realmGet$keyName();

    void realmSet$keyName(String keyName);

    String realmGet$deu();

    void realmSet$deu(String deu);

    String realmGet$eng();

    void realmSet$eng(String eng);

    String realmGet$fra();

    void realmSet$fra(String fra);

    String realmGet$i();

    void realmSet$i(String i);

    String realmGet$tr();

    void realmSet$tr(String tr);
}
