/*
 * Realm transaction that inserts or updates Customer objects from a JSON array, matching existing
 * rows by their primary key; the activity argument is not kept.
 */
package com.aldatix.main.activity;

import com.aldatix.models.Customer;

import io.realm.Realm;

import org.json.JSONArray;

class CustomerInsertTransaction implements Realm.Transaction {
    final JSONArray jsonArray;

    CustomerInsertTransaction(SynchronizeActivity activity, JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    @Override
    public void execute(Realm realm) {
        realm.createOrUpdateAllFromJson(Customer.class, jsonArray);
    }
}
