/*
 * Binds the sorted brands into rows that show a name, a circular logo and a check mark.
 * selectedBrandCodes is the only selection state. It starts as a copy of the preselected codes,
 * BrandToggleListener adds and removes codes in it on tap, and the activity reads it on apply.
 * clear empties it and rebinds every row, so every check mark disappears.
 */
package com.aldatix.brand.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.customprice.BrandItemBinding
import com.aldatix.managers.ImageManager
import com.aldatix.models.Brand

class BrandFilterAdapter(
    private val brands: List<Brand>,
    val context: Activity,
    preSelectedBrandCodes: ArrayList<String>
) : RecyclerView.Adapter<BrandFilterAdapter.BrandViewHolder>() {

    /**
     * It is public and mutable because BrandToggleListener edits it directly. It may hold
     * duplicates if the preselected input does.
     */
    val selectedBrandCodes = arrayListOf<String>()
    init {
        selectedBrandCodes.clear()
        selectedBrandCodes.addAll(preSelectedBrandCodes)
    }

    fun clear() {
        selectedBrandCodes.clear()
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int = brands.size

    override fun onBindViewHolder(holder: BrandViewHolder, position: Int) {
        val brand = brands[position]
        holder.bind(brand)

        // A fresh listener is set on every bind, so it always refers to the brand now shown in
        // this recycled holder.
        holder.brandLayout.setOnClickListener(
            BrandToggleListener(
                brand,
                this,
                holder
            )
        )

        // Check visibility is recomputed from selectedBrandCodes on each bind, so a recycled row
        // never keeps the previous brand's mark.
        if (selectedBrandCodes.contains(brand.code)) {
            holder.checkImage.visibility = View.VISIBLE
        } else {
            holder.checkImage.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrandViewHolder {
        val binding = BrandItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return BrandViewHolder(binding)
    }

    inner class BrandViewHolder(private val binding: BrandItemBinding) :
        RecyclerView.ViewHolder(binding.rootView) {
        val checkImage = binding.imgCheck
        val brandLayout = binding.rootView

        fun bind(brand: Brand) {
            binding.tvBrandName.text = brand.description

            ImageManager.loadCircularImage(
                context,
                binding.imgBrandLogo,
                brand.visualUrl
            )
        }
    }
}
