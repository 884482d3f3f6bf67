/*
 * Stores a customer address as a Realm record and formats it for a selectable list, with a code
 * and name line over a street, postcode and city line.
 */
package com.aldatix.models;

import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.jetbrains.annotations.NotNull;

public class Address extends RealmObject implements RecyclerViewSelectionAdapter.SectionData {

    @PrimaryKey
    public int id;
    /**
     * Matches the name of the primary key field.
     */
    public static final String PrimaryKey = "id";
    public String code;
    public String name;
    public String phone;
    public String mail;
    public String address;
    public String postCode;
    public String city;
    public String country;
    public String countryRegionCode;

    /**
     * Fills every text field with an empty string so a new address formats without "null" text.
     */
    public Address(){
        id = 0;
        address = "";
        city = "";
        code = "";
        country = "";
        countryRegionCode = "";
        mail = "";
        name = "";
        phone = "";
        postCode = "";
    }



    @NotNull
    @Override
    public String getOverLine() {
        // For example, code "A1" and name "Main" give "A1 - Main".
        return String.format("%s - %s", code, name);
    }

    @NotNull
    @Override
    public String getTitle() {
        // Joined with single spaces, so empty parts leave extra spaces.
        return String.format("%s %s %s", address, postCode, city);
    }
}
