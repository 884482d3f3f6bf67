/*
 * Realm-stored key/value pair: a string value under a unique string id, read and written through
 * realmGet$/realmSet$ accessors that a Realm proxy can override.
 */
package com.aldatix.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.k1;

public class SyncStatues extends RealmObject implements k1 {
    @PrimaryKey
    public String id;

    public String value;

    /**
     * The instanceof check is true only for a Realm proxy subclass, which gets its object context
     * injected before use.
     */
    public SyncStatues() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public String realmGet$value() {
        return value;
    }

    @Override
    public void realmSet$value(String value) {
        this.value = value;
    }
}
