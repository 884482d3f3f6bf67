/*
 * A Realm-stored record holding a url string, an isMain flag and an integer type. It is accessed
 * through realmGet$/realmSet$ methods that a Realm proxy can override, and it declares no primary
 * key.
 */
package com.aldatix.models;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.w1;

public class Visual extends RealmObject implements w1 {
    public String url;
    /**
     * isMain is a boxed Boolean, so it can be null as well as true or false.
     */
    public Boolean isMain;
    public int type;

    public Visual() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$url() {
        return url;
    }

    @Override
    public void realmSet$url(String url) {
        this.url = url;
    }

    @Override
    public Boolean realmGet$isMain() {
        return isMain;
    }

    @Override
    public void realmSet$isMain(Boolean isMain) {
        this.isMain = isMain;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$type(int type) {
        this.type = type;
    }
}
