// Stand-in for Realm Java's interface io.realm.RealmModel, kept in memory for the JVM build.
package io.realm;

/** Marker of a class whose instances a Realm can store. */
public interface RealmModel {
}
