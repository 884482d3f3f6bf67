/*
 * Shows a grid of categories stored in Realm, either the visible top-level categories or the
 * children of one parent category, depending on the fragment arguments. newInstance puts the mode
 * and the parent id into the arguments and onCreate reads them back. onViewCreated creates the
 * adapter, then onActivityCreated loads the list and binds it. A category is listed only if it and
 * all its sub-categories together hold at least one item. A tap on a category opens its items, and
 * a tap on the sub-categories button pushes another instance of this fragment in child mode.
 */
package com.aldatix.category

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import com.baktat.blgstuttgart.R
import com.aldatix.base.BaseFragment
import com.aldatix.items.fragment.ItemsFragment
import com.aldatix.main.utils.AppAnalyticsTracker
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Category
import com.aldatix.shared.utils.AppUtils
import io.realm.RealmResults
import io.realm.Sort

class CategoriesFragment : BaseFragment(), CategoryAdapter.CategoryClickListener {
    lateinit var listView: GridView
    lateinit var adapter: CategoryAdapter
    var categories: ArrayList<Category> = ArrayList()
    var isMain = true
    var parentCategoryId: String? = null
    override fun getFragmentTag(): String = Tag
    private var categoriesRealmResult: RealmResults<Category>? = null

    companion object {
        const val Tag = "CategoriesFragment"
        const val kIsMain = "kIsMain"
        const val kParentCategoryId = "kParentCategoryId"

        @JvmStatic
        fun newInstance(isMain: Boolean, parentCategoryId: String?): CategoriesFragment {
            return CategoriesFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(kIsMain, isMain)
                    putString(kParentCategoryId, parentCategoryId)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { b ->
            isMain = b.getBoolean(kIsMain, true)
            // A missing parent id is stored as an empty string, not null.
            parentCategoryId = b.getString(kParentCategoryId) ?: ""
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_categories, container, false)
        return v
    }

    override fun onReceivedBasketUpdated() {
    }

    private fun prepareListView() {

        // Portrait gets 2 columns and any other orientation gets 3. The value is also written to
        // the shared AppUtils.gridColumns, so anything else that reads it matches this grid.
        val orientation: Int = resources.configuration.orientation
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppUtils.gridColumns = 2
        } else {
            AppUtils.gridColumns = 3
        }
        listView.numColumns= AppUtils.gridColumns
        // This needs the adapter from onViewCreated and the list from loadCategories, so both
        // callers run it after loading.
        adapter.setCategories(categories)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view.findViewById(R.id.listView)
        adapter = CategoryAdapter(realm, context)
        listView.adapter = adapter
        adapter.setOnCategoryClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadCategories()
        prepareListView()
    }

    override fun onResume() {
        super.onResume()

        // Child mode never assigns categoriesRealmResult, so it reloads on every resume. Main mode
        // reloads only after onInterceptActivityResult has reset the field.
        if (categoriesRealmResult == null) {
            loadCategories()
            prepareListView()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Counts the items of the category together with those of all its sub-categories.
    private fun itemsSize(category: Category): Int {
        // Example: a category with 2 items and one sub-category holding 3 items counts as 5.
        var itemsSize = category.getItems(realm).size
        if (category.subCategories.size > 0) {
            for (subCategory in category.subCategories) {
                itemsSize += itemsSize(subCategory)
            }
        }
        return itemsSize
    }

    private fun loadCategories() {
        // The list is cleared first so that reloading from onResume does not add duplicate
        // entries.
        categories.clear()
        if (isMain) {
            title = TranslationManager.translate("Categories")
            // Hidden categories are filtered out in the query, and the results are sorted by
            // sortOrder ascending. The loop then keeps only main categories that have items.
            categoriesRealmResult = realm.where(Category::class.java)
                .equalTo("isHidden", false)
                .findAll()
                .sort("sortOrder", Sort.ASCENDING)
            if (categoriesRealmResult != null) {
                for (category in categoriesRealmResult!!) {
                    if (category.isMain) {
                        if (!category.isHidden && itemsSize(category) > 0) {
                            categories.add(category)
                        }
                    }
                }
            }
        } else {
            val parentCategory = realm.where(Category::class.java)
                .equalTo("id", parentCategoryId)
                .findFirst()
            if (parentCategory != null) {
                val subCategories = parentCategory.subCategories
                if (subCategories != null) {
                    for (i in 0 until subCategories.size) {
                        val category = subCategories[i]
                        if (category != null) {
                            if (itemsSize(category) > 0 && !category.isHidden) {
                                categories.add(category)
                            }
                        }
                    }
                    // The title is the name of the first parent of the first sub-category.
                    title = subCategories.first()?.parentCategories?.first()?.name
                }
            }
        }
    }

    override fun onClickedCategory(category: Category?) {
        AppAnalyticsTracker.trackAction("onClickedCategory", pageName)
        category?.let { c ->
            val categoryId: String?
            if (c.isMain) {
                categoryId = c.id
            } else {
                val parentCategories = c.parentCategories
                if (parentCategories.isValid == false) return
                val parent = c.parentCategories?.first() ?: return
                categoryId = parent.id ?: return
            }

            val fragment = ItemsFragment.newInstance(categoryId, c.id)
            pushFragment(fragment)
        }
    }

    override fun onClickedSubCategoriesButton(category: Category?) {
        AppAnalyticsTracker.trackAction("onClickedSubCategoriesButton", pageName)
        category?.let { c ->
            val fragment = newInstance(false, c.id)
            pushFragment(fragment)
        }
    }

    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 5 clears the cached results, so the next onResume reloads the list and
        // rebinds it.
        if (requestCode == 5) {
            categoriesRealmResult = null
        }
    }
}
