// Stand-in for Realm Java's class io.realm.DynamicRealm, kept in memory for the JVM build.
package io.realm;

/** The string-keyed view of a Realm that a RealmMigration receives. */
public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
