/*
 * Shows a list of items in one of four modes chosen by the fragment arguments: items marked liked,
 * items marked new, campaign items for the selected customer, or a category tree walked into
 * header rows and item rows. onCreate reads the mode flags and creates listItems. onViewCreated
 * binds the views, and onActivityCreated does the first load with isFirstLoad set so that an
 * adapter is attached once. onResume and basket updates call reloadItems, which rebuilds the
 * shared listItems in place and notifies the attached adapter. In category mode the collected
 * brandCodes feed a brand filter screen, and its result replaces selectedBrands, which limits the
 * item rows on the next reload.
 */
package com.aldatix.items.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.baktat.blgstuttgart.R;
import com.aldatix.base.BaseFragment;
import com.aldatix.brand.activity.BrandFilterActivity;
import com.aldatix.category.CategoriesFragment;
import com.aldatix.item.adapter.ItemAdapter;
import com.aldatix.managers.DialogManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.Campaign;
import com.aldatix.models.Category;
import com.aldatix.models.Item;
import com.aldatix.models.ListItem;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.utils.KotlinUtils;

import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ItemsFragment extends BaseFragment implements ItemAdapter.CategoryClickListener {

    /**
     * Root of the tree walked in category mode; reloadItems looks it up again from the categoryId
     * argument when it is null or no longer valid.
     */
    public Category category;
    public String selectedCategoryId;
    public ListView listView;
    /**
     * Index in listItems where the walk reached the category matching selectedCategoryId; the
     * first load scrolls the list to it.
     */
    int selectedCategoryPosition = 0;
    ItemAdapter adapter;
    ArrayList<ListItem> listItems;
    /**
     * True from onCreate and onActivityCreated until a show method attaches an adapter; after that
     * the show methods notify the attached adapter instead of setting a new one.
     */
    boolean isFirstLoad;
    private boolean favorite = false;
    private boolean forNewItems = false;
    private boolean forDiscountedItems = false;
    private View filterButton;
    /**
     * Codes are appended on every walk and by onActivityCreated, so repeats are expected; the
     * filter click handler removes them with a LinkedHashSet, keeping first-seen order.
     */
    private ArrayList<String> brandCodes = new ArrayList<>();
    /**
     * Brand codes chosen in the filter screen; empty means no brand filter. The same list object
     * is passed to the category-mode adapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    public ArrayList<String> selectedBrands = new ArrayList<>();
    private TextView brandCountText;
    /**
     * Ids of leaf categories reached by the walk; onActivityCreated queries their items for more
     * brand codes.
     */
    private ArrayList<String> subCategoryIds = new ArrayList<>();

    /**
     * Depth-first walk: for each category it collects brand codes from its undeleted items sorted
     * by sortOrder, adds a header row (type 0), then item rows (type 1), then recurses into
     * non-hidden subcategories. An exception is printed and ends only the current category's
     * subtree; rows already added stay, and the parent's loop goes on. Example: main M with a
     * visible leaf A holding two items and a hidden H gives A header, A item, A item; H is skipped
     * and A's id goes into subCategoryIds.
     */
    private void addItemsRecursive(ArrayList<ListItem> result, Category category, String selectedId) {
        try {
            RealmResults<Item> items = category.getItems(getRealm()).where().equalTo("isDeleted", false).sort("sortOrder", Sort.ASCENDING).findAll();

            if (!items.isEmpty()) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).brand != null) {
                        brandCodes.add(items.get(i).brand.getCode());
                    }
                }

                // The filter button is hidden while brandCodes is empty and shown once it holds
                // codes.
                if (brandCodes.size() == 0) {
                    filterButton.setVisibility(View.GONE);
                } else {
                    filterButton.setVisibility(View.VISIBLE);
                }
            }

            // Recorded before this category's header is added, so the position points at its
            // header row, or at its first item row when no header is added.
            if (selectedId.equals(category.id))
                selectedCategoryPosition = result.size();

            // Add subcategory
            if (category.getIsMain()) {
            } else {
                // Main categories get no header row. Others get one when getSubCategorySize is
                // positive or they have items, and under a brand filter only when
                // haveItemsForFilteredBrands is positive.
                if (category.getSubCategorySize(getRealm()) > 0 || items.size() > 0) {
                    if (this.selectedBrands.size() == 0) {
                        ListItem lItem = new ListItem();
                        lItem.type = 0;
                        lItem.category = category;
                        lItem.subCategoryName = category.getParentPath(category, category.name);
                        result.add(lItem);
                    } else {
                        if (category.haveItemsForFilteredBrands(realm, selectedBrands) > 0) {
                            ListItem lItem = new ListItem();
                            lItem.type = 0;
                            lItem.category = category;
                            lItem.subCategoryName = category.getParentPath(category, category.name);
                            result.add(lItem);
                        }
                    }

                }
            }

            // Add item
            int length = items.size();
            for (int i = 0; i < length; i++) {
                Item items1 = items.get(i);

                ListItem lItem = new ListItem();
                lItem.item = items1;
                // Position within this category's query results, counted before the sales-unit and
                // brand checks, so kept rows can have gaps in index.
                lItem.index = i;
                lItem.type = 1;
                lItem.subCategoryName = category.getParentPath(category, category.name);

                // Items without a sales unit of measure get no row. Under a brand filter the row
                // is added once per selected code equal to the item's brand code.
                if (items1.objSalesunitOfMeasure != null) {
                    if (this.selectedBrands.size() != 0) {
                        for (int y = 0; y < selectedBrands.size(); y++) {
                            if (items1.brand != null && items1.brand.getCode().contentEquals(selectedBrands.get(y))) {
                                result.add(lItem);

                            }
                        }

                    } else {
                        result.add(lItem);
                    }

                }
            }


            // Leaf categories are recorded for the brand query in onActivityCreated; others
            // recurse only into subcategories whose isHidden is false.
            if (category.subCategories.size() == 0) {
                subCategoryIds.add(category.id);
            } else {

                RealmList<Category> subCategories = category.subCategories;

                int length1 = subCategories.size();
                for (int i = 0; i < length1; i++) {
                    Category item = subCategories.get(i);

                    if (!item.isHidden)
                        addItemsRecursive(result, item, selectedId);
                }
            }


        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads the argument on each call instead of the favorite field, so the answer does not depend
     * on onCreate having run; false when there are no arguments.
     */
    private boolean isFavorite() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getBoolean("favorite", false);
        }

        return false;
    }

    /**
     * Rebuilds listItems in place. A new adapter is built each time, but only the first load
     * attaches it to the list. Later loads, an empty result too, tell the attached adapter, which
     * shares the same listItems list, that its data changed.
     */
    private void showCategoryItems(Category category, String selectedId) {
        listItems.clear();
        addItemsRecursive(listItems, category, selectedId);
        // On a first load with no rows nothing is built or attached and isFirstLoad stays true, so
        // a later load that yields rows attaches the adapter.
        if (listItems.size() > 0 || !isFirstLoad) {
            adapter = new ItemAdapter(getContext(), getRealm(), dialogManager,
                    listItems, true, this.selectedBrands);
            adapter.setCategoryClickListener(this);

            if (isFirstLoad) {
                isFirstLoad = false;
                listView.setAdapter(adapter);
                listView.setSelection(selectedCategoryPosition);
                // Clearing first leaves only the one listener below attached.
                listView.setOnScrollListener(null);
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // The title follows the topmost visible row's subCategoryName; header and
                        // item rows both carry the category path.
                        if (totalItemCount == 0) return;
                        ListItem listItem = (ListItem) view.getAdapter().getItem(firstVisibleItem);
                        setTitle(listItem.subCategoryName);
                    }
                });

            } else {
                ((ItemAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    private void showCampaignItems() {
        RealmResults<Campaign> campaigns = null;
        // Without a selected customer with an id, campaigns stays null. The list is then cleared
        // and no adapter is set; one already attached is told that its data changed.
        if (AppUtils.getSelectedCustomer() != null && AppUtils.getSelectedCustomer().id != null) {
            campaigns = KotlinUtils.getCampaignsForCustomer(realm, AppUtils.getSelectedCustomer().id);
        }


        listItems.clear();

        if (campaigns != null) {

            // Campaigns whose item lookup returns null are skipped. The adapter gets a new empty
            // brand list, so selectedBrands does not filter this mode.
            for (Campaign campaign : campaigns) {
                if (campaign.getItem(realm) == null) continue;
                ListItem lItem = new ListItem();
                lItem.item = campaign.getItem(realm);
                lItem.type = 1;
                lItem.index = 0;
                listItems.add(lItem);
            }
            adapter = new ItemAdapter(getContext(), getRealm(), dialogManager,
                    listItems, true, new ArrayList<>());
            if (isFirstLoad) {
                isFirstLoad = false;
                listView.setAdapter(adapter);
            } else {
                ((ItemAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        } else if (!isFirstLoad) {
            ((ItemAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Lists undeleted items flagged isNew, sorted by sortOrder. Unlike category mode, items
     * without a sales unit are kept, and rows carry index 0 and no subCategoryName.
     */
    private void showNewItems() {
        RealmResults<Item> items = Item.getItemsQuery(realm, false).equalTo("isDeleted", false).and().equalTo("isNew", true).sort("sortOrder", Sort.ASCENDING).findAll();
        listItems.clear();

        for (Item item : items) {
            ListItem lItem = new ListItem();
            lItem.item = item;
            lItem.type = 1;
            lItem.index = 0;
            listItems.add(lItem);
        }
        adapter = new ItemAdapter(getContext(), getRealm(), dialogManager,
                listItems, true, new ArrayList<>());
        if (isFirstLoad) {
            isFirstLoad = false;
            listView.setAdapter(adapter);
        } else {
            ((ItemAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * categoryId names the root category to walk; selectedCategoryId names the category the first
     * load scrolls to.
     */
    public static ItemsFragment newInstance(String categoryId, String selectedCategoryId) {
        ItemsFragment fragment = new ItemsFragment();
        Bundle args = new Bundle();
        args.putString("categoryId", categoryId);
        args.putString("selectedCategoryId", selectedCategoryId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The flag is read in onCreate; the title comes from the translation key.
     */
    public static ItemsFragment newDiscountedItemsInstance() {
        ItemsFragment fragment = new ItemsFragment();
        Bundle args = new Bundle();
        args.putBoolean("forDiscountedItems", true);
        args.putString("kFragmentTitle", TranslationManager.translate("DiscountedItems"));
        fragment.setArguments(args);
        return fragment;
    }

    public static ItemsFragment newFavoriteItemsInstance() {
        ItemsFragment fragment = new ItemsFragment();
        Bundle args = new Bundle();
        args.putString("kFragmentTitle", TranslationManager.translate("FavoriteItems"));
        args.putBoolean("favorite", true);
        fragment.setArguments(args);
        return fragment;
    }

    public static ItemsFragment newNewItemsInstance() {
        ItemsFragment fragment = new ItemsFragment();
        Bundle args = new Bundle();
        args.putBoolean("forNewItems", true);
        args.putString("kFragmentTitle", TranslationManager.translate("NewItems"));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same row building as showNewItems, filtered on isLiked instead of isNew.
     */
    private void showLikedItems() {
        RealmResults<Item> items = Item.getItemsQuery(getRealm(), false).and().equalTo("isDeleted", false).and().equalTo("isLiked", true).sort("sortOrder", Sort.ASCENDING).findAll();

        listItems.clear();

        for (Item item : items) {
            ListItem lItem = new ListItem();
            lItem.item = item;
            lItem.type = 1;
            lItem.index = 0;
            listItems.add(lItem);
        }
        adapter = new ItemAdapter(getContext(), getRealm(), dialogManager,
                listItems, true, new ArrayList<>());
        if (isFirstLoad) {
            isFirstLoad = false;
            listView.setAdapter(adapter);
        } else {
            ((ItemAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Called by the adapter's category click listener; pushes a categories screen for the clicked
     * id.
     */
    @Override
    public void onCategoryClick(String categoryId) {
        pushFragment(CategoriesFragment.newInstance(false, categoryId));
    }

    @NotNull
    @Override
    public String getFragmentTag() {
        // The favorites mode gets its own tag; every other mode shares one.
        if (isFavorite()) {
            return "FavoriteItemsFragment";
        } else {
            return "ItemsFragment";
        }
    }

    /**
     * Runs the first load. The filter button is hidden in the liked, new and discounted modes and
     * shown only in category mode, where the load is followed by brand collection for the leaf ids
     * and the filter click handler is set.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isFirstLoad = true;
        filterButton.setVisibility(View.GONE);

        if (favorite) {
            showLikedItems();
        } else if (forNewItems) {
            showNewItems();
        } else if (forDiscountedItems) {
            showCampaignItems();
        } else {
            filterButton.setVisibility(View.VISIBLE);

            // Category mode needs arguments; getArguments is not null-checked here.
            String categoryId = getArguments().getString("categoryId");
            selectedCategoryId = getArguments().getString("selectedCategoryId");
            category = getRealm().where(Category.class).equalTo("id", categoryId).findFirst();
            showCategoryItems(category, selectedCategoryId);

            for (int i = 0; i < subCategoryIds.size(); i++) {
                // Items under each leaf id that are not hidden and have a brand add their codes,
                // on top of those collected during the walk.
                RealmResults<Item> brandItems = realm.where(Item.class).beginGroup().equalTo("subCategoryId", subCategoryIds.get(i)).and().equalTo("isHidden", false).and().isNotNull("brand").endGroup().findAll();

                if (brandItems != null) {
                    for (int y = 0; y < brandItems.size(); y++) {

                        if (brandItems.get(y) != null) {
                            brandCodes.add(brandItems.get(y).brand.getCode());
                        }
                    }

                }


            }

            filterButton.setOnClickListener(v -> {
                // Both lists are deduplicated in first-seen order before being passed to
                // BrandFilterActivity.
                ArrayList<String> brandCodesList = new ArrayList<>(new LinkedHashSet<>(brandCodes));
                ArrayList<String> oldSelectedBrandsList = new ArrayList<>(new LinkedHashSet<>(this.selectedBrands));


                Intent intent = new Intent(getActivity(), BrandFilterActivity.class);
                intent.putExtra("brandCodes", brandCodesList);
                intent.putExtra("oldSelectedBrandCodes", oldSelectedBrandsList);
                // Started from this fragment, so the result with code 1 comes back to onActivityResult.
                startActivityForResult(intent, 1);
            });
        }
    }

    @Override
    public void onInterceptActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // resultCode is not checked: any result carrying a "selectedBrands" list replaces the
        // selection in place. Nothing reloads here; the next reloadItems, such as from onResume,
        // applies the filter.
        if (requestCode == 1 && data != null) {
            ArrayList<String> filteredBrands = data.getStringArrayListExtra("selectedBrands");
            if (filteredBrands != null) {
                selectedBrands.clear();
                selectedBrands.addAll(filteredBrands);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();
        // Created once per fragment, so every reload and the attached adapter share this list.
        listItems = new ArrayList<>();

        if (args != null) {
            favorite = args.getBoolean("favorite", false);
            args.getString("headerNo", "");
            forNewItems = args.getBoolean("forNewItems", false);
            forDiscountedItems = args.getBoolean("forDiscountedItems", false);
        }

        isFirstLoad = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_items, container, false);
    }

    @Override
    public void onReceivedBasketUpdated() {
        reloadItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadItems();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.listView);
        filterButton = view.findViewById(R.id.viewFilterButton);
        // The brand count label lives inside the filter button.
        brandCountText = filterButton.findViewById(R.id.tvBrandCount);
        // Each new view starts with no brand filter.
        selectedBrands.clear();
    }

    /**
     * Reloads the current mode. In category mode it first updates the label, for example three
     * selected brands show "3" plus the translation of "Brand"; with none the label is blank.
     */
    public void reloadItems() {
        if (favorite) {
            showLikedItems();
        } else if (forNewItems) {
            showNewItems();
        } else if (forDiscountedItems) {
            showCampaignItems();
        } else {
            if (selectedBrands.size() != 0) {
                brandCountText.setText(selectedBrands.size() + " " + TranslationManager.translate("Brand"));
            } else {
                brandCountText.setText("");
            }
            if (category == null || !category.isValid()) {
                String categoryId = getArguments().getString("categoryId");
                category = getRealm().where(Category.class).equalTo("id", categoryId).findFirst();
            }
            showCategoryItems(category, selectedCategoryId);
        }
    }
}
