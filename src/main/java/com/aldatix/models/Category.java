/*
 * Stores a category tree in Realm, with subcategories linked forward and parents reached through
 * the inverse link. Its helpers count the visible items and subcategories, build a breadcrumb path
 * up to the root, and compose a translated summary of item and category counts.
 */
package com.aldatix.models;

import com.aldatix.managers.TranslationManager;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;

public class Category extends RealmObject {
    @PrimaryKey
    public String id;
    public String name;
    public String visualUrl;
    public RealmList<Category> subCategories;
    public int sortOrder;
    public int itemCount;
    /**
     * Realm fills this inverse link for managed objects; on an unmanaged Category it stays null.
     */
    @LinkingObjects("subCategories")
    public final RealmResults<Category> parentCategories = null;
    public Boolean isHidden;

    public Category(){
        isHidden = false;
    }

    /**
     * Finds visible items whose subCategoryId equals this category's id, ordered by sortOrder.
     */
    public RealmResults<Item> getItems(Realm realm){
        return realm.where(Item.class)
                .equalTo("subCategoryId", id)
                .and()
                .equalTo("isHidden", false)
                .sort("sortOrder", Sort.ASCENDING)
                .findAll();
    }

    /**
     * Walks upward through the first parent only. For example, a leaf with id "X" under "Drinks"
     * under a main category "Food" gives "Food > Drinks > X". The starting category contributes
     * its id, not its name.
     */
    public String getParentPath(Category c, String aPath){

        String path = aPath == null ? c.id : aPath;

        if (c.getIsMain() || c.parentCategories.first() == null ){
            return path == null ? c.id : path;
        }else{

            path = c.parentCategories.first().name + " > " + path;

            return getParentPath(c.parentCategories.first(), path);
        }
    }

    /**
     * Counts direct, non-hidden subcategories that have at least one visible item or one
     * subcategory of their own.
     */
    public int getSubCategorySize(Realm realm){

        int size = 0;

        for (Category ca : subCategories.where().equalTo("isHidden",false) .findAll()){

            if (ca.getItems(realm).size() > 0 || ca.subCategories.size() > 0){
                size ++;
            }
        }

        return size;
    }

    /**
     * A leaf gives "N Items". A parent with items gives " N Items" plus a new line and " M
     * Categories". A parent with no items gives "M Categories". When brands are given, the item
     * count is limited to those brands.
     */
    public String getSubDescription(Realm realm, ArrayList<String> filteredBrands){

        StringBuilder description = new StringBuilder();

        if (subCategories.size() == 0){
            if (filteredBrands.size() > 0){
                description.append(haveItemsForFilteredBrands(realm, filteredBrands));
            }else{
                description.append(this.getItems(realm).size());
            }
            description.append(" ");
            description.append(TranslationManager.translate("Items"));
        }else{
            if (getItems(realm).size() > 0){

                description.append(" ");
                if (filteredBrands.size() > 0){
                    description.append(haveItemsForFilteredBrands(realm,filteredBrands));
                }else{
                    description.append(getItems(realm).size());
                }

                    description.append(" ");
                description.append(TranslationManager.translate("Items"));
                description.append("\n ");
                description.append(getSubCategorySize(realm));
                description.append(" ");
                description.append(TranslationManager.translate("Categories"));


            }else{
                description.append( getSubCategorySize(realm));
                description.append(" ");
                description.append(TranslationManager.translate("Categories"));
            }
        }

        return description.toString();
    }

    /**
     * Counts visible items whose brand code is in the given list.
     */
    public Long haveItemsForFilteredBrands(Realm realm,ArrayList<String> filteredBrands) {
        String[] arr = new String[filteredBrands.size()];
        for (int i = 0; i < filteredBrands.size() ; i++) arr[i] = filteredBrands.get(i);

        return getItems(realm).where().in("brand.code", arr).count();
    }

    public Boolean getIsMain(){
        // An unmanaged object has no parent link and counts as main.
        if (parentCategories == null) {
            return true;
        }
        try {
            if (parentCategories.first() != null) {
                return false;
            }
            return false;
        } catch (Exception e){
            return true;
        }
    }

    public Boolean getHidden() {
        // Treats a missing flag as not hidden.
        return isHidden == null ? false : isHidden;
    }
}
