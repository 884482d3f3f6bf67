/*
 * Shows one row per unit of measure, each holding a nested list of that unit's prices. A click on
 * a price computes the base-unit price, saves the selection through
 * ItemPriceGroupPricesActivity.storePriceGroupSelection, and then leaves the screen through the
 * activity's back handling.
 */
package com.aldatix.item.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baktat.blgstuttgart.R;
import com.aldatix.item.activity.ItemPriceGroupPricesActivity;
import com.aldatix.models.PricesListWithMeasureCode;

import java.util.ArrayList;

public class ItemPriceGroupAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<PricesListWithMeasureCode> groups;
    private String strBaseUnitOfMeasureCode;

    public ItemPriceGroupAdapter(ArrayList<PricesListWithMeasureCode> groups, Activity activity, String strBaseUnitOfMeasureCode) {
        this.groups = groups;
        this.activity = activity;
        this.strBaseUnitOfMeasureCode = strBaseUnitOfMeasureCode;
    }

    public int getCount() {
        return groups.size();
    }

    public Object getItem(int arg0) {
        return groups.get(arg0);
    }

    public long getItemId(int arg0) {
        return arg0;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {

        // Inflates a new row on each call and ignores the recycled view, so every row gets a fresh
        // nested list and adapter.
        view = LayoutInflater.from(activity).inflate(R.layout.list_item_price_group, viewGroup, false);

        TextView tv_measure_code = view.findViewById(R.id.tv_measure_code);
        final ListView lv_price_group = view.findViewById(R.id.lv_price_group);

        tv_measure_code.setText(groups.get(position).getUnitOfMeasure().realmGet$code());
        // The base unit string is passed down only so price rows can label the per-base-unit
        // figure.
        ItemPriceGroupPricesAdapter adapter_price_group = new ItemPriceGroupPricesAdapter(groups.get(position).getPrices(), activity, groups.get(position).getUnitOfMeasure(), strBaseUnitOfMeasureCode);
        lv_price_group.setAdapter(adapter_price_group);
        // position is the outer unit row and position1 the tapped price inside it; both are
        // captured when the row is built.
        lv_price_group.setOnItemClickListener((parent, view1, position1, id) -> {

            // Dividing by quantityPer unboxes it, so a null value keeps the price undivided, like
            // the display, which checks for null; the division gives the base-unit price, e.g. 12.0 / 6 =
            // 2.0.
            double nBaseUnitOfMeasurePrice = groups.get(position).getUnitOfMeasure().realmGet$quantityPer() != null
                    ? groups.get(position).getPrices().get(position1).price / groups.get(position).getUnitOfMeasure().realmGet$quantityPer()
                    : groups.get(position).getPrices().get(position1).price;

            // The selected unit's own price is stored next to the base-unit price, with the unit
            // code passed as the price group code argument.
            ItemPriceGroupPricesActivity.storePriceGroupSelection(nBaseUnitOfMeasurePrice,
                    groups.get(position).getPrices().get(position1).price,
                    groups.get(position).getPrices().get(position1).minimumQuantity,
                    groups.get(position).getUnitOfMeasure().realmGet$code());
            // Called after storing, so the stored values are in place before the screen is left.
            activity.onBackPressed();
        });
        return view;
    }
}
