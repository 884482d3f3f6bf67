/*
 * Shows one price row for a single unit of measure: the price, its per-base-unit value when the
 * unit has a quantityPer, the price group code and, for minimum-quantity prices, a grey background
 * and an MOQ label. Each getView call sorts the adapter's price list by code in place before
 * reading the entry at position.
 */
package com.aldatix.item.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baktat.blgstuttgart.R;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.Prices;
import com.aldatix.models.UnitOfMeasure;
import com.aldatix.shared.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ItemPriceGroupPricesAdapter extends BaseAdapter {
    private ArrayList<Prices> prices;
    private Activity activity;
    private UnitOfMeasure unitOfMeasure;
    private String strBaseUnitOfMeasureCode;

    public ItemPriceGroupPricesAdapter(ArrayList<Prices> alPrices, Activity activity, UnitOfMeasure unitOfMeasure, String strBaseUnitOfMeasureCode) {
        this.prices = alPrices;
        this.activity = activity;
        this.unitOfMeasure = unitOfMeasure;
        this.strBaseUnitOfMeasureCode = strBaseUnitOfMeasureCode;
    }

    public int getCount() {
        return prices.size();
    }
    public Object getItem(int arg0) {
        return prices.get(arg0);
    }

    public long getItemId(int arg0) {
        return arg0;
    }

    @SuppressLint({"SetTextI18n", "ResourceAsColor"})
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // Each call inflates a fresh row, so fields left unset below stay empty instead of showing
        // another row's values.
        view = LayoutInflater.from(activity).inflate(R.layout.list_item_price_group_prices, viewGroup, false);

        LinearLayout layout_item = view.findViewById(R.id.layout_item);
        TextView tv_price = view.findViewById(R.id.tv_price);
        TextView tv_price_base = view.findViewById(R.id.tv_price_base);
        TextView tv_price_group_code = view.findViewById(R.id.tv_price_group_code);
        TextView tv_minimum_quantity = view.findViewById(R.id.tv_minimum_quantity);

        // Sorting in place on every call keeps the rows ordered by code: position always indexes
        // the sorted list, whichever row is drawn first.
        Collections.sort(prices, new Comparator<Prices>() {
            public int compare(Prices o1, Prices o2) {
                // Null codes sort first, and two null codes are equal.
                if (o1.getCode() == null && o2.getCode() != null)
                    return -1;
                else if (o1.getCode() != null && o2.getCode() == null)
                    return 1;
                else if (o1.getCode() == null)
                    return 0;
                else
                    return o1.getCode().compareTo(o2.getCode());
            }
        });

        tv_price_group_code.setText(prices.get(position).code);
        tv_price.setText("(" + AppUtils.formatPrice(prices.get(position).price) + ")");
        // Divides the price by quantityPer, e.g. 10.0 / 4 = 2.5 per base unit; without
        // quantityPer, the base price text is left empty.
        if (unitOfMeasure.realmGet$quantityPer() != null) {
            tv_price_base.setText(AppUtils.formatPrice(prices.get(position).price / unitOfMeasure.realmGet$quantityPer()) + " " + strBaseUnitOfMeasureCode);
        }
        // A positive minimum quantity is rounded for display, so 2.6 shows as 3.
        if (prices.get(position).minimumQuantity > 0) {
            layout_item.setBackgroundResource(R.color.colorLightGrey);
            tv_minimum_quantity.setText("(" + TranslationManager.translate("MOQ") + ": " + (int) Math.round(prices.get(position).minimumQuantity) + ")");
        } else {
            layout_item.setBackgroundResource(R.color.colorWhiteItem);
        }
        // Type 3 prices show the translated word for All in place of their code, overriding the
        // text set above.
        if (prices.get(position).type == 3) {
            tv_price_group_code.setText(TranslationManager.translate("All"));
        }
        return view;
    }
}
