/*
 * Supplies rows for an AdapterView category list from an internal list that callers replace
 * through setCategories. getView reuses recycled rows through a holder stored in the view's tag.
 * For valid categories it fills the name, sub-description and background image, and it shows the
 * expand button only when the category has subcategories. Row and expand-button clicks go to an
 * optional listener. The listener is read at click time, so setting or clearing it later affects
 * rows already built.
 */
package com.aldatix.category;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.baktat.blgstuttgart.R;
import com.aldatix.managers.ImageManager;
import com.aldatix.models.Category;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseAdapter {
    /**
     * Owned list: setCategories copies entries into it, so later changes to the caller's list are
     * not seen until the next call.
     */
    private List<Category> categories = new ArrayList<>();
    /**
     * Needed for the sub-description and the subcategory count, both computed on every getView.
     */
    private final Realm realm;
    private Context context;
    @Nullable
    private CategoryClickListener clickListener = null;


    public CategoryAdapter(Realm realm, Context context) {
        this.realm = realm;
        this.context = context;
    }

    @Override
    public Category getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Clears, copies, then notifies so attached views rebuild from the new contents; a null
     * argument throws after the old entries are already cleared.
     */
    public void setCategories(List<Category> categoryList){
        categories.clear();
        categories.addAll(categoryList);
        notifyDataSetChanged();
    }

    public void setOnCategoryClickListener(@Nullable CategoryClickListener onCategoryClickListener){
        this.clickListener = onCategoryClickListener;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder holder;
        // A null convertView means a fresh row: inflate it and cache its child views in a holder
        // kept as the view's tag.
        if(convertView == null){
            holder = new CategoryViewHolder();
            // Passing the parent with attach false applies the parent's layout params without
            // adding the view, which the list does itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_category,parent,false);
            holder.nameText = convertView.findViewById(R.id.txtCategoryName);
            holder.subCategoryCountText = convertView.findViewById(R.id.txtSubCategoryCount);
            holder.expandButton = convertView.findViewById(R.id.btnShowSubCategories);
            holder.backgroundImage = convertView.findViewById(R.id.imageCategoryBackgroud);
            convertView.setTag(holder);
        }
        else {
            holder = (CategoryViewHolder) convertView.getTag();
        }
        Category category = categories.get(position);
        // isValid is false for a deleted Realm object or a closed Realm; such a row, or a null
        // entry, skips binding, yet still gets the row click listener below.
        if (category != null && category.isValid()){
            holder.nameText.setText(category.name);
            holder.subCategoryCountText.setText(category.getSubDescription(realm, new ArrayList<>()));
            ImageManager.loadImage(holder.backgroundImage,category.visualUrl) ;

            // A count of zero or less hides the button; otherwise its listener is replaced on each
            // bind, so a recycled button reports the category now shown.
            if (category.getSubCategorySize(realm) <= 0){
                holder.expandButton.setVisibility(View.GONE);
            }
            else{
                holder.expandButton.setVisibility(View.VISIBLE);
                holder.expandButton.setOnClickListener(view -> {
                    // Copied into a local so the null check and the call see the same listener.
                    CategoryClickListener listener = clickListener;
                    if (listener != null)
                        listener.onClickedSubCategoriesButton(category);

                });
            }
        }
        // Set on every call, replacing the listener left by the row's previous position.
        convertView.setOnClickListener(view -> {
            CategoryClickListener listener = clickListener;
            if (listener != null)
                listener.onClickedCategory(category);
        });
        return convertView;
    }

    /**
     * Holds the row's child views so recycled rows skip repeated findViewById lookups.
     */
    private class CategoryViewHolder {
        TextView nameText, subCategoryCountText;
        ImageView expandButton;
        AppCompatImageView backgroundImage;
    }

    /**
     * Callbacks for a tap on the whole row and for a tap on the expand button.
     */
    public interface CategoryClickListener{
        void onClickedCategory(Category category);
        void onClickedSubCategoriesButton(Category category);
    }
}
