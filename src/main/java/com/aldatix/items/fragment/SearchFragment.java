/*
 * Shows a search box over a grid of items, with four tabs that choose how the typed text is
 * matched. Each edit runs searchWatcher, which queries non-deleted Item rows from Realm, narrows
 * them according to the chosen mode, rebuilds listItems and puts a new ItemAdapter on the grid.
 * The filter button sends the brand codes of the current results to BrandFilterActivity under
 * request code 1, and onActivityResult then narrows listItems to the brands that come back. The
 * views are looked up in onCreateView, and onViewCreated attaches the listeners afterwards.
 */
package com.aldatix.items.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baktat.blgstuttgart.R;
import com.aldatix.base.BaseFragment;
import com.aldatix.base.BaseActivity;
import com.aldatix.brand.activity.BrandFilterActivity;
import com.aldatix.item.adapter.ItemAdapter;
import com.aldatix.main.utils.AppAnalyticsTracker;
import com.aldatix.managers.DialogManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.CrossReference;
import com.aldatix.models.Item;
import com.aldatix.models.ListItem;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.views.EdafEditText;
import com.google.android.material.tabs.TabLayout;

import io.realm.Case;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchFragment extends BaseFragment {

    private Context activity;
    private DialogManager dialogManager;

    private View clearButton;
    private GridView gridView;

    private RelativeLayout filterButton;

    private TextView brandCountText;

    /**
     * Latest query result, replaced on every edit; onActivityResult filters this same set, so a
     * brand choice applies to whatever was searched last.
     */
    RealmResults<Item> items;

    private TabLayout tabLayout;
    private View leftSpace;
    private EdafEditText searchEditText;
    private ItemAdapter adapter;

    private boolean textChanged;
    /**
     * One of search, id, barcode or searchDescription, chosen by tab position; the default is the
     * same mode that tab 0 selects.
     */
    private String searchType = "search";
    /**
     * selectedBrands holds the codes returned by the brand filter; brandCodes gets one code per
     * branded result item, so a code repeats for every item of that brand.
     */
    private ArrayList<String> selectedBrands = new ArrayList<>();
    private ArrayList<String> brandCodes = new ArrayList<>();

    @NotNull
    @Override
    public String getFragmentTag() {
        return "SearchFragment";
    }

    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LinearLayout appBar_ = getAppBar();
        if (appBar_ != null)
            appBar_.setVisibility(View.GONE);
    }

    @Override
    public void onInterceptActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
      // Result of the brand filter screen
      if (requestCode == 1) {

          // Only request code 1, the brand filter, is handled. If the Intent or its extra is
          // missing, selectedBrands stays as it was, so the previous selection is applied again
          // below.
          if (data != null) {
              ArrayList<String> selectedBrands_ = (ArrayList<String>)data.getStringArrayListExtra("selectedBrands");
              if (selectedBrands_ != null) {
                  selectedBrands.clear();
                  selectedBrands.addAll(selectedBrands_);
              }
          }

          // When brands are chosen, listItems is rebuilt in place from items, keeping each item
          // whose brand code equals one of the selected codes.
          if (selectedBrands.size() > 0) {
              if (items != null) {
                  listItems.clear();
                  for (int i=0;i<items.size();i++) {
                      Item item = (Item) items.get(i);
                      for(int j = 0;j<selectedBrands.size();j++) {
                          if (item.brand != null)
                              if (item.brand.getCode().contentEquals(selectedBrands.get(j))) {
                                  ListItem listItem = new ListItem();
                                  listItem.item = item;
                                  listItem.type = 1;
                                  listItems.add(listItem);
                              }
                      }
                  }
                  // The label counts brands and kept items. For example, two codes that match five
                  // items give "2 Brand 5 Item", with both words passed through
                  // TranslationManager.
                  brandCountText.setText(selectedBrands.size() + " " + TranslationManager.translate("Brand") + " " + listItems.size() + " " + TranslationManager.translate("Item"));
              }
          } else {
              // An empty selection restores the unfiltered list. The button is shown again only if
              // some result has a brand, and brandCodes gains one code for each branded item.
              listItems.clear();
              filterButton.setVisibility(View.GONE);
              if (!items.isEmpty())
              {

                  for (int i=0;i<items.size();i++)
                      if (((Item)items.get(i)).brand != null)
                        brandCodes.add(((Item)items.get(i)).brand.getCode());

                  if (brandCodes.size() == 0)
                      filterButton.setVisibility(View.GONE);
                  else {
                      // Without a filter the label shows only the item count; for example, 12
                      // results give "12 Item".
                      brandCountText.setText(items.size() + " " + TranslationManager.translate("Item"));
                      filterButton.setVisibility(View.VISIBLE);
                  }
              }

              for(int i=0;i<items.size();i++)
              {
                  Item item = (Item)items.get(i);
                  ListItem listItem = new ListItem();
                  listItem.item = item;
                  listItem.type = 1;
                  listItems.add(listItem);
              }
          }
      }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Every view is looked up here and kept in a field, so onViewCreated and the listeners
        // depend on this method having run first.
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        activity = getActivity();
        // The host has to be a BaseActivity; its dialogManager is passed to each new ItemAdapter.
        dialogManager = ((BaseActivity) getActivity()).dialogManager;

        tabLayout = view.findViewById(R.id.idTabSearch);
        searchEditText = view.findViewById(R.id.edtSearch);
        gridView = view.findViewById(R.id.gridView);
        leftSpace = view.findViewById(R.id.viewLeftSpace);
        view.findViewById(R.id.viewRightSpace);

        clearButton = view.findViewById(R.id.btnClearText);
        filterButton = view.findViewById(R.id.viewFilterButton);
        brandCountText = filterButton.findViewById(R.id.tvBrandCount);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing goes through searchWatcher like any other edit, so the list empties and
                // the clear button hides.
                searchEditText.setText("");
            }
        });

        leftSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The left strip acts as back. Any exception, such as a null activity after
                // detaching, is caught and dropped, and the tap then does nothing.
                try {
                    getActivity().onBackPressed();
                } catch (Exception e) {

                }
            }
        });
        return view;
    }

    @Override
    public void onReceivedBasketUpdated() {
        // Redraws the rows of the current adapter; until the first search has built an adapter
        // there is nothing to refresh.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each tab's current label is used as the key for its translated text.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setText(TranslationManager.translate(tab.getText().toString()));
        }

        if (AppUtils.isTablet())
            leftSpace.setVisibility(View.GONE);

        // Clearing first leaves tabSelectedListener as the only listener, so a selection runs it
        // once.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        // The watcher is attached before the text is reset, so the reset passes through it.
        searchEditText.addTextChangedListener(searchWatcher);
        searchEditText.setText("");

        selectedBrands.clear();
        brandCodes.clear();

        filterButton.setOnClickListener(v ->
        {
            // A LinkedHashSet removes repeated codes and keeps them in first-seen order; for
            // example, [A, B, A] becomes [A, B].
            ArrayList<String> bCodes = new ArrayList<>(new LinkedHashSet<>(brandCodes));
            ArrayList<String> selectedBrands1 = new ArrayList<>(new LinkedHashSet<>(selectedBrands));

            Intent intent = new Intent(getActivity(), BrandFilterActivity.class);
            intent.putExtra("brandCodes", bCodes);
            intent.putExtra("oldSelectedBrandCodes", selectedBrands1);
            // Started from this fragment, so the result comes back to onActivityResult here.
            startActivityForResult(intent, 1);
        });
    }

    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {

            AppAnalyticsTracker.trackAction("onTabSelected", getPageName());

            // Positions 0 to 3 map to search, id, barcode and searchDescription. The text modes
            // turn suggestions off, and id and barcode switch to a number keyboard.
            // setRawInputType changes only the input type, not how the text is displayed.
            if (tab.getPosition() == 0) {
                searchType = "search";
                searchEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
            if (tab.getPosition() == 1) {
                searchType = "id";
                searchEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            }
            if (tab.getPosition() == 2) {
                searchType = "barcode";
                searchEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            }
            if (tab.getPosition() == 3) {
                searchType = "searchDescription";
                searchEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }

            // Setting the same text again runs searchWatcher, which recomputes the results under
            // the new mode.
            searchEditText.setText(searchEditText.getText());
            // Posted so it runs after the current event. It moves the cursor to the end, e.g.
            // index 4 for "1234", and returns focus to the box.
            searchEditText.post(new Runnable() {
                @Override
                public void run() {
                    searchEditText.setSelection(searchEditText.getText().length());
                    searchEditText.requestFocus();
                }
            });
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    ArrayList<ListItem> listItems = new ArrayList<>();
    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            textChanged = true;

            String constraint = AppUtils.stripAccents(String.valueOf(editable));

            // Every edit starts again from all non-deleted items, so narrowing never builds on the
            // previous keystroke's result.
            items = Item.getItemsQuery(getRealm(), false)
                    .equalTo("isDeleted", false)
                    .findAll();

            listItems = new ArrayList<>();

            // Each edit drops any brand filter, and the button stays hidden unless the branch
            // below finds branded results.
            selectedBrands.clear();
            brandCodes.clear();
            listItems.clear();

            filterButton.setVisibility(View.GONE);

            // Fewer than two characters search nothing: for "a" the list stays empty, and an empty
            // adapter is still installed at the end.
            if (constraint.length() <= 1) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);

                RealmResults crossReferenceBarcodes = null;

                if (searchType.equalsIgnoreCase("search")) {
                    // Words are split on single spaces, and each word longer than one character
                    // narrows the previous result, so every such word must match. For "red cup x",
                    // items must contain red and cup, and x is skipped. If every word is short, as
                    // in "a b", items stays the full non-deleted set.
                    String[] split = constraint.split(" ");
                    for (String item : split) {
                        if (item.length() > 1)
                            items = items.where()
                                    .contains("search", item, Case.INSENSITIVE)
                                    .findAll()
                                    .sort("name", Sort.ASCENDING);
                    }
                } else if (searchType.equalsIgnoreCase("barcode")) {
                    // Matches CrossReference rows by barcode prefix, ordered by the linked item's
                    // name; items is left unfiltered here.
                    crossReferenceBarcodes = getRealm().where(CrossReference.class)
                            .beginsWith("barcode", constraint)
                            .findAll().sort("item.name", Sort.ASCENDING);
                } else if (searchType.equalsIgnoreCase("id")) {
                    items = items.where()
                            .beginsWith("id", constraint)
                            .equalTo("isDeleted", false)
                            .findAll()
                            .sort("id");
                } else if (searchType.equalsIgnoreCase("searchDescription")) {
                    // Same word-by-word narrowing as name search, applied to the searchDescription
                    // field.
                    String[] split = constraint.split(" ");
                    for (String item : split) {
                        if (item.length() > 1)
                            items = items.where()
                                    .contains("searchDescription", item, Case.INSENSITIVE)
                                    .equalTo("isDeleted", false)
                                    .findAll()
                                    .sort("name", Sort.ASCENDING);
                    }
                }

                // Adds one row per matching cross reference, so an item reached through two
                // matching barcodes is listed twice, and the filter button stays hidden.
                if (searchType.equalsIgnoreCase("barcode") && crossReferenceBarcodes != null) {
                    for (int i = 0; i < crossReferenceBarcodes.size(); i++) {
                        Item item = ((CrossReference) crossReferenceBarcodes.get(i)).item;
                        ListItem listItem = new ListItem();
                        listItem.item = item;
                        listItem.type = 1;
                        listItems.add(listItem);
                    }
                } else {
                    filterButton.setVisibility(View.GONE);
                    // The other modes collect one brand code per branded result. The filter button
                    // appears only if at least one exists, and its label shows the result count.
                    if (!items.isEmpty())
                    {
                        for (int i=0;i<items.size();i++)
                            if (((Item)items.get(i)).brand != null)
                                brandCodes.add(((Item)items.get(i)).brand.getCode());

                        if (brandCodes.size() == 0)
                            filterButton.setVisibility(View.GONE);
                        else {
                            brandCountText.setText(items.size() + " " + TranslationManager.translate("Item"));
                            filterButton.setVisibility(View.VISIBLE);
                        }
                    }

                    for (int i = 0; i < items.size(); i++) {
                        Item item = (Item) items.get(i);
                        ListItem listItem = new ListItem();
                        listItem.item = item;
                        listItem.type = 1;
                        listItems.add(listItem);
                    }
                }
            }

            // Builds a new adapter over this edit's listItems and passes selectedBrands, which was
            // emptied above.
            adapter = new ItemAdapter(activity, getRealm(), dialogManager, listItems, false, selectedBrands);
            gridView.setAdapter(adapter);
        }
    };
}
