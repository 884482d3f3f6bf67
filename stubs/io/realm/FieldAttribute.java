// Stand-in for Realm Java's enum io.realm.FieldAttribute, kept in memory for the JVM build.
package io.realm;

public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY,
    REQUIRED
}
