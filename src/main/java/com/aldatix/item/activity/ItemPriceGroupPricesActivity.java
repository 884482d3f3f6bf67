/*
 * Lists an item's prices, grouped by unit of measure, and saves the user's chosen price into the
 * shared globals. onCreate reads the item ID from the intent extras, loads the item from Realm,
 * and closes the screen when either is absent. It then keeps units that have type 2 or 3 prices,
 * copies each kept unit's prices other than -99, and passes the groups to the list adapter.
 * storePriceGroupSelection is called from a price row click.
 */
package com.aldatix.item.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.baktat.blgstuttgart.R;
import com.aldatix.base.BaseActivity;
import com.aldatix.globals.LibraryGlobals;
import com.aldatix.item.adapter.ItemPriceGroupAdapter;
import com.aldatix.main.utils.AppAnalyticsTracker;
import com.aldatix.models.Item;
import com.aldatix.models.Prices;
import com.aldatix.models.PricesListWithMeasureCode;
import com.aldatix.models.UnitOfMeasure;

import io.realm.RealmResults;

import java.util.ArrayList;

public class ItemPriceGroupPricesActivity extends BaseActivity {

    private ListView listView;
    private String itemId = "";

    private void initViews() {
        listView = findViewById(R.id.lv_price_group);
    }

    /**
     * Writes the code, both prices and the minimum quantity under fixed keys; intValue truncates
     * the quantity, so 2.9 is stored as 2.
     */
    public static void storePriceGroupSelection(double nBaseUnitOfMeasurePrice, double nSelectedUnitOfMeasurePrice, Double nMinimumQuantity, String strPriceGroupCode) {
        LibraryGlobals.findInstance().putString("PRICE_GROUP_CODE", "" + strPriceGroupCode);
        LibraryGlobals.findInstance().putDouble("BASE_UNIT_OF_MEASURE_PRICE", nBaseUnitOfMeasurePrice);
        LibraryGlobals.findInstance().putDouble("SELECTED_UNIT_OF_MEASURE_PRICE", nSelectedUnitOfMeasurePrice);
        LibraryGlobals.findInstance().putInt("MINIMUM_QUANTITY", nMinimumQuantity.intValue());
        AppAnalyticsTracker.trackAction("priceGroupPricesSelected", "ItemPriceGroupPricesActivity");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_price_group_prices);
        initViews();
        findViewById(R.id.img_back).setOnClickListener(v -> onBackPressed());
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getString gives null when the ItemID key is absent, so itemId can be null here even
            // though it starts empty.
            itemId = bundle.getString("ItemID");
        } else {
            // finish() does not stop onCreate, so return before the lookup below.
            finish();
            return;
        }

        Item item = Item.getItemQuery(realm, itemId, false).findFirst();
        if (item == null) {
            finish();
            return;
        }
        ArrayList<UnitOfMeasure> unitOfMeasurelist = new ArrayList<>();
        ArrayList<PricesListWithMeasureCode> priceGroupList = new ArrayList<>();

        // Matches a unit if either its prices or its minimum-quantity prices contain an entry of
        // type 2 or 3; the query picks units, not prices, so the loop below copies every price of
        // a matching unit.
        RealmResults<com.aldatix.models.UnitOfMeasure> lstUnitOfMeasures = item.itemUnitOfMeasures.where()
                .beginGroup().equalTo("prices.type", 2).or().equalTo("prices.type", 3).endGroup()
                .or()
                .beginGroup().equalTo("minimumQuantityPrices.type", 2).or().equalTo("minimumQuantityPrices.type", 3).endGroup()
                .findAll();

        for (int i = 0; i < lstUnitOfMeasures.size(); i++) {
            // Leaves out the base unit unless it is also the sales unit: with base PCS and sales
            // BOX, only the BOX row stays; when both are PCS, the PCS row stays.
            if (!lstUnitOfMeasures.get(i).realmGet$code().equals(item.objBaseUnitOfMeasure.realmGet$code()) || item.objBaseUnitOfMeasure.realmGet$code().equals(item.objSalesunitOfMeasure.realmGet$code())) {
                ArrayList<Prices> priceList = new ArrayList<>();
                for (int j = 0; j < lstUnitOfMeasures.get(i).realmGet$prices().size(); j++) {
                    Prices prices = (Prices) lstUnitOfMeasures.get(i).realmGet$prices().get(j);
                    // Entries priced -99 are left out of both lists.
                    if (prices.price != -99) {
                        priceList.add(prices);
                    }
                }
                for (int j = 0; j < lstUnitOfMeasures.get(i).realmGet$minimumQuantityPrices().size(); j++) {
                    Prices prices = (Prices) lstUnitOfMeasures.get(i).realmGet$minimumQuantityPrices().get(j);
                    if (prices.price != -99) {
                        priceList.add(prices);
                    }
                }
                // A unit whose prices are all -99 gets no row.
                if (priceList.size() > 0) {
                    priceGroupList.add(new PricesListWithMeasureCode(priceList, lstUnitOfMeasures.get(i)));
                    unitOfMeasurelist.add(lstUnitOfMeasures.get(i));
                }
            }
        }

        // The third argument is the base unit's name, which the price rows print after the
        // per-base-unit price.
        ItemPriceGroupAdapter adapter = new ItemPriceGroupAdapter(priceGroupList, this, item.objBaseUnitOfMeasure.realmGet$name());
        listView.setAdapter(adapter);
    }
}
