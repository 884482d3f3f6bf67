/*
 * Realm model that maps a barcode to an item and, optionally, one of that item's units of measure.
 * Barcode lookups retry with a leading zero removed when nothing matches. Each constructor assigns
 * a random UUID as the key, and the item-based constructors resolve UnitOfMeasure from the item's
 * own unit list.
 */
package com.aldatix.models;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.UUID;

public class CrossReference extends RealmObject
{
    @PrimaryKey
    public String id;

    public Item item;
    public String itemId;
    public String barcode;
    public String unitOfMeasureCode;
    public UnitOfMeasure UnitOfMeasure;

    /**
     * Matches only references whose item is not hidden; an empty result on "0012345" retries
     * "012345", and an empty result on that retries "12345", which then returns whatever it finds,
     * empty or not.
     */
    public static RealmResults<CrossReference> getReferencesFromBarcode(Realm realm, String barcode)
    {
        // cross reference from barcode
        RealmResults r = realm.where(CrossReference.class).equalTo("barcode",barcode).and().equalTo("item.isHidden", false).findAll();

        // check without leading 0
        if(r.size() == 0 && barcode.length() > 5 && barcode.startsWith("0"))
        {
            return getReferencesFromBarcode(realm, barcode.substring(1));
        }

        return r;
    }

    /**
     * Leaves UnitOfMeasure as it was when the item is null or no code matches, and a null
     * unitOfMeasureCode never matches.
     */
    public void setUnitOfMeasure()
    {
        if (this.item != null)
        {
            for (UnitOfMeasure u : this.item.itemUnitOfMeasures)
            {
                // The loop does not stop at a match, so with duplicate codes the last one in the
                // list wins.
                if (u.code.equalsIgnoreCase(unitOfMeasureCode))
                {
                    this.UnitOfMeasure = u;
                }
            }
        }

    }

    public CrossReference()
    {
        this.id = UUID.randomUUID().toString();
    }

    public CrossReference(Item item)
    {
        this.id = UUID.randomUUID().toString();
        this.item = item;
        // The item must be non-null because its id is read here.
        this.itemId = item.id;
        this.setUnitOfMeasure();
    }

    public CrossReference(Item item, String unitOfMeasureCode)
    {
        this.id = UUID.randomUUID().toString();
        this.item = item;
        this.itemId = item.id;
        this.unitOfMeasureCode = unitOfMeasureCode;
        this.setUnitOfMeasure();
    }
}
