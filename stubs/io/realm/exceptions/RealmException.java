// Stand-in for Realm Java's class io.realm.exceptions.RealmException, kept in memory for the JVM build.
package io.realm.exceptions;

/** Thrown when JSON cannot be mapped onto a model and when an async transaction fails without an OnError. */
public class RealmException extends RuntimeException {
    public RealmException(String detailMessage) {
        super(detailMessage);
    }

    public RealmException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
