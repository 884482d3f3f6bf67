/*
 * Shows a picker of brands for filtering and returns the chosen brand codes to its caller. The
 * launching intent supplies the candidate codes and any earlier selection. Each code is looked up
 * as a Brand in realm, and the list is sorted by description and handed to BrandFilterAdapter,
 * which owns the live selection. Apply copies that selection into the same intent and finishes
 * with RESULT_OK.
 */
package com.aldatix.brand.activity

import android.app.Activity
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.aldatix.base.BaseActivity
import com.aldatix.brand.adapter.BrandFilterAdapter
import com.aldatix.customprice.BrandFilterBinding
import com.aldatix.models.Brand

class BrandFilterActivity : BaseActivity() {
    private lateinit var binding: BrandFilterBinding
    private val brandCodes: ArrayList<String> = arrayListOf()
    private val preSelectedBrandCodes: ArrayList<String> = arrayListOf()
    private val brands: ArrayList<Brand> = arrayListOf()
    private lateinit var adapter: BrandFilterAdapter


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = BrandFilterBinding.inflate(layoutInflater)
		setContentView(binding.root)
		// Without a candidate list the activity finishes at once. A missing earlier selection only
		// means no row starts checked.
		val brandCodes = intent.getStringArrayListExtra("brandCodes")
        val oldSelectedBrands = intent.getStringArrayListExtra("oldSelectedBrandCodes")
		if (brandCodes != null) {
            this.brandCodes.addAll(brandCodes)
            if (oldSelectedBrands != null) {
                preSelectedBrandCodes.addAll(oldSelectedBrands)
            }

			// Codes with no matching Brand in realm are skipped, so the shown list can be shorter
			// than brandCodes.
			for (brandCode in this.brandCodes) {
				val brand = realm.where(Brand::class.java)
						.equalTo("code", brandCode)
						.findFirst()
                if (brand != null) {
                    this.brands.add(brand)
                }
			}

			val sortedBrands = brands.sortedBy { it.description }

            adapter = BrandFilterAdapter(sortedBrands, this,preSelectedBrandCodes)
            binding.brandList.layoutManager = LinearLayoutManager(this)
            binding.brandList.adapter = adapter

			binding.clearButton.setOnClickListener {
                adapter.clear()
            }

            binding.applyButton.setOnClickListener {
                // toSet drops duplicate codes and keeps first-seen order, so [A, B, A] becomes [A,
                // B].
                val selectedBrandCodes = adapter.selectedBrandCodes.toSet()
                val data = this.intent

                data.putExtra("selectedBrands", ArrayList(selectedBrandCodes))

                setResult(Activity.RESULT_OK, data)
                finish()
            }
            binding.topAppBar.backImage.setOnClickListener {
                onBackPressed()
            }

		} else {
            finish()
        }
	}
}
