/*
 * Lets the user pick one stored UserWithoutAccount and returns its userId to the caller under
 * request code 9. onCreate binds views through prepareUI, then prepareRecyclerView loads every
 * record from Realm and shows them under one header, with nothing preselected. The save button
 * finishes only when a user row is selected. Otherwise a tap does nothing and the screen stays
 * open.
 */
package com.aldatix.basket.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baktat.blgstuttgart.R
import com.aldatix.base.BaseActivity
import com.aldatix.managers.TranslationManager
import com.aldatix.models.UserWithoutAccount
import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter
import com.google.android.material.button.MaterialButton

class UserCodeSelectionActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun startFor(activity: Activity) {
            val intent = Intent(activity, UserCodeSelectionActivity::class.java)
            // The caller's onActivityResult must check for request code 9.
            activity.startActivityForResult(intent,9)
        }
    }

    lateinit var recyclerView: RecyclerView
    lateinit var saveButton: MaterialButton
    lateinit var userCodesAdapter:RecyclerViewSelectionAdapter

    override fun clickBack(view: View) {
        // Finishing without setResult leaves the default RESULT_CANCELED, so the caller gets no
        // userId.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_template_for_selections)
        // prepareUI must precede prepareRecyclerView, since the latter uses the recyclerView that
        // prepareUI assigns.
        prepareUI()
        prepareRecyclerView()
    }

    private fun prepareAdapterDataSet(): List<RecyclerViewSelectionAdapter.SectionItem> {
        // All records are loaded without any filter. An empty result leaves only the header row.
        val realmUserWithoutAccounts = realm.where(UserWithoutAccount::class.java).findAll()
        val sectionItems = ArrayList<RecyclerViewSelectionAdapter.SectionItem>()
        sectionItems += UserAccountSectionHeader()
        sectionItems.addAll(realmUserWithoutAccounts)
        return sectionItems
    }

    fun prepareRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        val sectionItems = prepareAdapterDataSet()

        // Passing null means no row starts selected, so the user must tap one before saving does
        // anything.
        userCodesAdapter = RecyclerViewSelectionAdapter(sectionItems,null)
        recyclerView.adapter = userCodesAdapter
        recyclerView.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
    }

    fun prepareUI() {
        recyclerView = findViewById(R.id.recyclerView)
        saveButton = findViewById(R.id.saveButton)
        saveButton.text = TranslationManager.translate("Save")
        saveButton.isAllCaps = false
        saveButton.setOnClickListener {
            val selectedData = userCodesAdapter.selectedRowData as? UserWithoutAccount
            // With no row selected, or with the header row, the cast yields null and the click is
            // ignored.
            if(selectedData != null) {
                val result = Intent()
                result.putExtra("userId",selectedData.userId)
                setResult(Activity.RESULT_OK,result)
                finish()
            }
        }
    }
}
