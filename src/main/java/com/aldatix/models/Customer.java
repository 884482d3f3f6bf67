/*
 * Realm model for customer records, with queries that return only customers whose isDeleted is
 * false. It also holds a search string built from accent-stripped contact and address fields, and
 * integer constants for block states.
 */
package com.aldatix.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aldatix.shared.utils.AppUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

public class Customer extends RealmObject
{
    @Ignore
    public static final String PrimaryKey = "id";

    @PrimaryKey
    public String id;

    public String name;
    public String name2;
    public String address;
    public String postCode;
    public String city;
    public RealmList<Address> shipToAdresses;
    public RealmList<VisibilityGroup> allowedVisibilityGroups;
    public int allowedVisibilityGroup;
    public String search;
    public String country;
    public String phoneNo;
    public String email;
    public String contact;
    public String language;
    public String priceGroup;
    public String salesPersonCode;
    private String salesAreaCode;
    public String paymentTermsCode;
    private Double minimumOrderAmount;
    public int blockStatus;
    public Boolean isDeleted;
    public Boolean isEuCustomer;
    public double balance;
    public double creditLimitLCY;
    public String vatRegistrationCode;

    public Customer()
    {
    }

    @Nullable
    public static Customer getCustomer(@NonNull Realm realm, @NonNull String id)
    {
        // Returns null when no customer has this id or when that customer is marked deleted.
        return realm.where(Customer.class).equalTo("id", id).equalTo("isDeleted", false).findFirst();
    }

    @Nullable
    public static RealmResults<Customer> getCustomers(@NonNull Realm realm)
    {
        return realm.where(Customer.class).equalTo("isDeleted", false).findAll();
    }

    /**
     * The text is stored rather than computed on read, so call this again after any of these
     * fields change.
     */
    public void setSearch()
    {
        String search = "";

        // Each part is followed by a space so that terms from different fields do not run
        // together.
        search += AppUtils.stripAccents(name) + " ";
        search += AppUtils.stripAccents(contact) + " ";
        search += AppUtils.stripAccents(city) + " ";
        search += AppUtils.stripAccents(address) + " ";
        search += AppUtils.stripAccents(postCode) + " ";
        // The id is appended as is, without stripping accents, so a customer can also be found by
        // code.
        search += id;

        this.search = search;
    }

    /**
     * A missing minimum is treated as no minimum, so callers always get a number and 0.0 in that
     * case.
     */
    public Double getMinimumOrderAmount()
    {
        if (minimumOrderAmount == null)
        {
            return 0.0;
        }
        return minimumOrderAmount;
    }

    /**
     * Returns the stored wrapper, which can be null, so check it before unboxing to boolean.
     */
    public Boolean isEuCustomer()
    {
        return isEuCustomer;
    }

    /**
     * Integer codes for block states, with None as 0.
     */
    public static class BlockedStatusType
    {
        public static final int None = 0;
        public static final int ShipBlocked = 1;
        public static final int InvoiceBlocked = 2;
        public static final int AllBlocked = 3;
    }
}
