// Stand-in for Realm Java's interface io.realm.internal.RealmObjectProxy, kept in memory for the JVM build.
package io.realm.internal;

import io.realm.RealmModel;

/**
 * Implemented by the proxies Realm's bytecode transformer generates. The in-memory store keeps the model
 * instances themselves, so no class implements it here and the models' instanceof checks are simply false.
 */
public interface RealmObjectProxy extends RealmModel {
    void realm$injectObjectContext();
}
