/*
 * Feeds a RecyclerView with campaign rows. The constructor copies the given Realm results into a
 * detached list, keeping only campaigns whose item resolves through the shared Realm, and that
 * list fixes the row count. onCreateViewHolder picks one of three row layouts from the listed flag
 * and the tablet check, and the holder looks up the row's views once. onBindViewHolder then
 * resolves each campaign's item again through the same Realm to fill prices, discount, comment,
 * title and image, and hides the row if anything throws.
 */
package com.aldatix.campaign;

import android.graphics.Paint;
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

public class CampaignsAdapter extends RecyclerView.Adapter<CampaignsAdapter.CampaignViewHolder> {
    /**
     * Rows in display order, filled in the constructor; positions passed to the adapter index this
     * filtered list, not the original results.
     */
    RealmList<Campaign> campaigns;
    /**
     * True selects the full-width listed layout for every row; false lets the tablet check choose
     * between the two other layouts.
     */
    boolean isListed = false;
    /**
     * Used both to filter campaigns in the constructor and to resolve items at bind time, so it
     * must still be open whenever rows are bound.
     */
    private final Realm realm;

    public CampaignsAdapter(Realm realm, boolean isListed, RealmResults<Campaign> campaignRealmResults){
        this.realm = realm;
        this.isListed = isListed;
        campaigns = new RealmList<>();
        // Example: five results where two campaigns have no item give a list of three, so
        // getItemCount returns 3.
        for (int i = 0;i<campaignRealmResults.size();i++)
            if (campaignRealmResults.get(i).getItem(realm) != null){ // ONLY ADDS CAMPAIGNS FOR EXISTING ITEMS
                campaigns.add(campaignRealmResults.get(i));
            }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return campaigns.size();
    }

    @Override
    public void onBindViewHolder(CampaignViewHolder holder, int position)
    {
        // Any failure while binding is printed and swallowed, and the row is hidden so it does not
        // show what a recycled holder showed before.
        try
        {
            // Reset first because a recycled holder may have been made invisible by an earlier
            // failed bind.
            holder.itemView.setVisibility(View.VISIBLE);
            Campaign campaign = campaigns.get(position);
            // Looked up again rather than cached; a null here would throw at item.name and send
            // the row to the catch.
            Item item = campaign.getItem(realm);
            // The panel's tag carries this row's campaign object.
            holder.itemPanel.setTag(campaign);

            holder.oldPriceView.setText(AppUtils.formatPrice(campaign.salesPrice));
            holder.newPriceView.setText(AppUtils.formatPrice(campaign.campaignPrice));
            // OR-ing the flag keeps the view's other paint flags, and repeating it on each bind
            // changes nothing.
            holder.oldPriceView.setPaintFlags(holder.oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            // The doubled percent sign is a literal percent, so an integer discount of 15 shows as
            // "% 15".
            holder.discountView.setText(String.format("%% %s",String.valueOf(campaign.discountPercentage)));
            holder.newItemTagView.setText(campaign.comment);
            holder.titleView.setText(item.name);

            ImageManager.loadImage(holder.imageView,item.getVisual()) ;

        }
        catch (Exception ex)
        {
            // INVISIBLE rather than GONE keeps the row's space in the list.
            holder.itemView.setVisibility(View.INVISIBLE);
            ex.printStackTrace();
        }
    }

    @NonNull
    @Override
    public CampaignViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.LayoutParams params;
        int listitem;

        // Listed mode gives full width and wrapped height; otherwise tablets get a wrapping width,
        // phones fill both directions.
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

        // Inflated without a parent, so the root's layout attributes are not applied; the params
        // chosen above are set explicitly instead.
        View view = LayoutInflater.from(parent.getContext()).inflate(listitem, null, false);
        view.setLayoutParams(params);
        return new CampaignViewHolder(view);
    }

    class CampaignViewHolder extends RecyclerView.ViewHolder{
        AppCompatImageView imageView;
        TextView titleView,oldPriceView,newPriceView,newItemTagView, discountView;
        View itemPanel;

        private CampaignViewHolder(View v){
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
