/*
 * Binds a list of ListData to rows that show only each entry's name. getView reuses recycled rows
 * through a ViewHolder stored in the view's tag, so findViewById runs only when a row is first
 * inflated. The list passed to the constructor is kept by reference, not copied.
 */
package com.aldatix.shared.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baktat.blgstuttgart.R;
import com.aldatix.models.ListData;

import java.util.ArrayList;

public class ListDataAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ListData> items;

    public ListDataAdapter(Context context, ArrayList<ListData> objects) {
        this.context = context;
        items = objects;
    }

    @Override
    public ListData getItem(int position1) {
        return  items.get(position1);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // holder attached.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_listdata, null);
            holder.nameView = convertView.findViewById(R.id.txt);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ListData data = getItem(position);

        holder.nameView.setText(data.name);
        return convertView;
    }

    @Override
    public long getItemId(int position1) {
        // The id is just the position, so ids change whenever items move.
        return position1;
    }

    private class ViewHolder {
        TextView nameView;
    }
}
