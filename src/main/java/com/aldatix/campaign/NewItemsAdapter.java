/*
 * Feeds a RecyclerView with items flagged as new, reusing the campaign row layouts. The
 * constructor runs one query for items whose isNew is true, ordered by ascending sortOrder, and
 * copies the results into a detached list that fixes the row count. Each bind builds a fresh
 * Campaign holding only the item id and sales unit, stores it as the row panel's tag, blanks the
 * price texts and hides the discount, then fills the title and image from the item. Layout choice
 * follows the same listed flag and tablet check as the campaign rows.
 */
package com.aldatix.campaign;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.baktat.blgstuttgart.R;
import com.aldatix.managers.ImageManager;
import com.aldatix.models.Campaign;
import com.aldatix.models.Item;
import com.aldatix.shared.utils.AppUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

public class NewItemsAdapter extends RecyclerView.Adapter<NewItemsAdapter.NewItemViewHolder>{
    /**
     * Detached copy of the query results; items flagged new after construction appear only in a
     * newly built adapter.
     */
    RealmList<Item> newItems;
    /**
     * True selects the full-width listed layout; false lets the tablet check decide.
     */
    boolean isListed = false;

    public NewItemsAdapter(Realm realm, boolean isListed){
        this.isListed = isListed;
        newItems = new RealmList<>();
        // The query runs once here; only the isNew filter and the ascending sortOrder sort are
        // added to what Item.getItemsQuery returns.
        RealmResults<Item> realmResults = Item.getItemsQuery(realm, false).equalTo("isNew", Boolean.TRUE)
                .sort("sortOrder", Sort.ASCENDING).findAll();
        for (int i = 0;i<realmResults.size();i++)
            newItems.add(realmResults.get(i));
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return newItems.size();
    }

    @Override
    public void onBindViewHolder(NewItemViewHolder holder, int position)
    {
        // Binding errors are printed, and a failed row has its title and image cleared.
        try
        {
            Item item = newItems.get(position);
            // A new unmanaged Campaign with only the item id and sales unit set, so the panel tag
            // holds a Campaign object just as in the campaign rows.
            Campaign campaign = new Campaign();
            campaign.itemId = item.id;
            campaign.unitOfMeasureCode = item.salesunitOfMeasure;
            holder.itemPanel.setTag(campaign);
            // Both price texts are emptied, so no price is shown for a new item.
            holder.oldPriceView.setText("");
            holder.newPriceView.setText("");
            // Text comes from the fresh Campaign's default discount and comment, and the discount
            // view is hidden just below.
            holder.discountView.setText(String.format("%% %s",String.valueOf(campaign.discountPercentage)));
            holder.newItemTagView.setText(campaign.comment);
            // INVISIBLE keeps the discount's space, so the row lines up with campaign rows using
            // the same layout.
            holder.discountView.setVisibility(View.INVISIBLE);
            item = newItems.get(position);
            holder.titleView.setText(item.name);

            ImageManager.loadImage(holder.imageView,item.getVisual()) ;
        }
        catch (Exception ex)
        {
            // Only the title and image are cleared on failure; visibility and the other texts keep
            // whatever this bind or an earlier one set.
            ex.printStackTrace();
            holder.titleView.setText("");
            holder.imageView.setImageDrawable(null);
        }
    }

    @NonNull
    @Override
    public NewItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.LayoutParams params;
        int listitem;

        // Same three-way choice as for campaigns: listed full width with wrapped height, tablet
        // wrapping width, phone filling both directions.
        if (!isListed){
            if (AppUtils.isTablet()){
                params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
                listitem = R.layout.listitem_campaign;
            }
            else{
                params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                listitem = R.layout.listitem_campaign_phone;
            }
        }
        else {
            params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            listitem = R.layout.listitem_campaign_listed;
        }

        // Inflated without a parent, so the chosen params are applied explicitly.
        View view = LayoutInflater.from(parent.getContext()).inflate(listitem, null, false);
        view.setLayoutParams(params);
        return new NewItemViewHolder(view);
    }

    class NewItemViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView imageView;
        TextView titleView,oldPriceView,newPriceView,newItemTagView, discountView;
        View itemPanel;

        private NewItemViewHolder(View v){
            super(v);

            imageView = v.findViewById(R.id.imgVisual);
            v.findViewById(R.id.parentView);
            titleView = v.findViewById(R.id.txtMainTitle);
            oldPriceView = v.findViewById(R.id.txtOldPrice);
            newPriceView = v.findViewById(R.id.txtNewPrice);
            newItemTagView = v.findViewById(R.id.tvNewItemTag);
            discountView = v.findViewById(R.id.txtDiscountPercentage);
            itemPanel = v.findViewById(R.id.panelClickForAreaCategory);
        }
    }
}
