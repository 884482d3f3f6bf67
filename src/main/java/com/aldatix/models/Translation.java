/*
 * Realm-stored text entry keyed by keyName, holding one string per column: deu, eng, fra, i and
 * tr. Each column is reached through its realmGet$/realmSet$ pair, which a Realm proxy can
 * override to read and write the stored row.
 */
package com.aldatix.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.o1;

public class Translation extends RealmObject implements o1 {
    /**
     * keyName is the primary key, so each value identifies at most one stored entry.
     */
    @PrimaryKey
    public String keyName;
    public String deu;
    public String eng;
    public String fra;
    public String i;
    public String tr;

    /**
     * Only a Realm proxy subclass passes the instanceof check and gets its object context injected
     * here.
     */
    public Translation() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$keyName() {
        return keyName;
    }

    @Override
    public void realmSet$keyName(String keyName) {
        this.keyName = keyName;
    }

    @Override
    public String realmGet$deu() {
        return deu;
    }

    @Override
    public void realmSet$deu(String deu) {
        this.deu = deu;
    }

    @Override
    public String realmGet$eng() {
        return eng;
    }

    @Override
    public void realmSet$eng(String eng) {
        this.eng = eng;
    }

    @Override
    public String realmGet$fra() {
        return fra;
    }

    @Override
    public void realmSet$fra(String fra) {
        this.fra = fra;
    }

    @Override
    public String realmGet$i() {
        return i;
    }

    @Override
    public void realmSet$i(String i) {
        this.i = i;
    }

    @Override
    public String realmGet$tr() {
        return tr;
    }

    @Override
    public void realmSet$tr(String tr) {
        this.tr = tr;
    }
}
