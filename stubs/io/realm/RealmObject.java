// Stand-in for Realm Java's class io.realm.RealmObject, kept in memory for the JVM build.
package io.realm;

import java.util.Collections;

/**
 * Base class of the models. A managed object is the model instance the store holds; its fields are read and
 * written directly, writes through the Realm API need a write transaction.
 */
public abstract class RealmObject implements RealmModel {
    /** The store holding this object, null while unmanaged. */
    transient RealmStore realm$store;
    /** Deleted from its store (or rolled back out of it). */
    transient boolean realm$removed;

    /** Deletes this object; it also leaves every RealmList and link that held it. */
    public final void deleteFromRealm() {
        if (realm$store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (!isValid()) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        realm$store.checkWrite();
        realm$store.delete(Collections.singletonList(this));
    }

    /** False once the object is deleted or its Realm deleted; an unmanaged object is always valid. */
    public final boolean isValid() {
        return RealmStore.isValidObject(this);
    }

    public final boolean isManaged() {
        return realm$store != null;
    }

    /** Objects are always loaded: queries run synchronously. */
    public final boolean isLoaded() {
        return true;
    }

    public final boolean load() {
        return true;
    }

    /** The Realm of this thread that holds the object, or null when unmanaged. */
    public Realm getRealm() {
        if (realm$store == null) {
            return null;
        }
        if (!isValid()) {
            throw new IllegalStateException("the object is already deleted.");
        }
        return Realm.openInstance(realm$store);
    }
}
