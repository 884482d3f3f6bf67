/*
 * Toggles one brand's selection on tap. It reads the current state from the row's check-mark
 * visibility and updates both that view and the adapter's list without calling notify.
 */
package com.aldatix.brand.adapter

import android.view.View
import com.aldatix.models.Brand

internal class BrandToggleListener(
    private val brand: Brand,
	private val adapter: BrandFilterAdapter,
    private val holder: BrandFilterAdapter.BrandViewHolder
) : View.OnClickListener {
	override fun onClick(v: View?) {
        if (holder.checkImage.visibility == View.VISIBLE) {
            holder.checkImage.visibility = View.GONE
            // remove drops only the first matching code, and a null brand code throws here.
            adapter.selectedBrandCodes.remove(brand.code!!)
        } else {
            holder.checkImage.visibility = View.VISIBLE
            adapter.selectedBrandCodes.add(brand.code!!)
        }
    }
}
