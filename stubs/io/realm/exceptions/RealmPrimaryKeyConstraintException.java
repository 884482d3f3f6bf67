// Stand-in for Realm Java's class io.realm.exceptions.RealmPrimaryKeyConstraintException, kept in memory for the JVM build.
package io.realm.exceptions;

/** Thrown by copyToRealm, insert and createObject when an object with the same primary key is already stored. */
public class RealmPrimaryKeyConstraintException extends RuntimeException {
    public RealmPrimaryKeyConstraintException(String detailMessage) {
        super(detailMessage);
    }
}
