// Stand-in for Realm Java's interface io.realm.RealmMigration, kept in memory for the JVM build.
package io.realm;

/**
 * Upgrades a stored schema to the configuration's schema version. The in-memory store starts empty in every
 * process, so there is never an older stored schema and the migration set on a configuration is kept but not run.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
