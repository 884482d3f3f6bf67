/*
 * Lists items with soldToCustomer set, sorted by sortOrder, loaded once when the view is created.
 * onCreateView binds the list, hides the filter button and takes the context and dialog manager
 * from the host BaseActivity, which onViewCreated's load then needs. Resume and basket updates
 * only notify an existing adapter and run no new query.
 */
package com.aldatix.items.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.baktat.blgstuttgart.R;
import com.aldatix.base.BaseActivity;
import com.aldatix.base.BaseFragment;
import com.aldatix.item.adapter.ItemAdapter;
import com.aldatix.managers.DialogManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.Item;
import com.aldatix.models.ListItem;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class PurchasedItemsFragment extends BaseFragment {
    public ListView listView;
    Context context;

    ItemAdapter adapter;
    DialogManager dialogManager;

    public static PurchasedItemsFragment newInstance() {
        PurchasedItemsFragment fragment = new PurchasedItemsFragment();
        Bundle args = new Bundle();
        args.putString("kFragmentTitle", TranslationManager.translate("AlreadyPurchased"));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Items without a sales unit get no row, and index keeps the query position, so gaps can
     * appear. With no rows no adapter is set and the list stays empty.
     */
    void loadPurchasedItems() {
        ArrayList<ListItem> items = new ArrayList<>();
        RealmResults<Item> itemInfos = Item.getItemsQuery(getRealm(), false).and().equalTo("soldToCustomer", true).sort("sortOrder", Sort.ASCENDING).findAll();
        for (int i = 0; i < itemInfos.size(); i++) {
            Item itemInfo = itemInfos.get(i);

            ListItem lItem = new ListItem();
            lItem.item = itemInfo;
            lItem.index = i;
            lItem.type = 1;
            lItem.subCategoryName = "";
            if (itemInfo.objSalesunitOfMeasure != null) {
                items.add(lItem);
            }
        }

        if (items.size() > 0) {
            adapter = new ItemAdapter(context, getRealm(), dialogManager,
                    items, true, new ArrayList<>());

            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_items, container, false);
        listView = v.findViewById(R.id.listView);
        v.findViewById(R.id.viewFilterButton).setVisibility(View.GONE);

        context = getActivity();
        // The host activity must be a BaseActivity for this cast.
        dialogManager = ((BaseActivity) getActivity()).dialogManager;

        return v;
    }


    @Override
    public void onInterceptActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    }

    @Override
    public void onReceivedBasketUpdated() {
        // Adapter is null until a load found rows.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadPurchasedItems();
    }

    @NotNull
    @Override
    public String getFragmentTag() {
        return "PurchasedItemsFragment";
    }

}
