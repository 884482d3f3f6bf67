/*
 * A custom app bar that inflates its own layout and exposes each child view for callers to set
 * text, images and click handlers. It offers a few visibility presets, each built the same way:
 * resetVisibilityStates hides every managed view, then the preset shows its own subset. Because of
 * that reset, a preset wipes any visibility a caller set by hand, so per-screen tweaks must come
 * after the preset call.
 */
package com.aldatix.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.baktat.blgstuttgart.R
import com.google.android.material.appbar.AppBarLayout

open class EdafAppBar : AppBarLayout {
    val customerInfoLayout: LinearLayout
    val customerNameTextView: AppCompatTextView
    val brandLogoView: AppCompatImageView
    val backButton: AppCompatImageView
    val menuButton: AppCompatImageView
    val styleButton: AppCompatImageView
    val appBarTitleView: AppCompatTextView
    val searchButton: AppCompatImageView
    val readBarcodeButton: AppCompatImageView
    val basketLayout: RelativeLayout
    val basketBadgeView: AppCompatTextView

    /**
     * Every child is looked up once, right after inflation, so view_app_bar must contain each of
     * these ids. A missing or mistyped id fails here, when the bar is constructed.
     */
    constructor(context: Context, attrs : AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.view_app_bar, this)

        customerInfoLayout = this.findViewById(R.id.customerInfoLayout)
        customerNameTextView = this.findViewById(R.id.customerNameTextView)
        brandLogoView = this.findViewById(R.id.brandIconView)
        backButton = this.findViewById(R.id.backButton)
        menuButton = this.findViewById(R.id.menuButton)
        styleButton = this.findViewById(R.id.styleButton)
        appBarTitleView = this.findViewById(R.id.appBarTitleView)
        searchButton = this.findViewById(R.id.searchButton)
        readBarcodeButton = this.findViewById(R.id.imgReadBarCode)
        basketLayout = this.findViewById(R.id.basketLayout)
        basketBadgeView = this.findViewById(R.id.basketBadgeView)
    }

    /**
     * Always shows the menu, search, barcode and basket controls. The flag picks the left side:
     * true shows the brand logo with the customer info block, false shows the plain title. The
     * back and style buttons stay hidden either way.
     */
    fun showContent(withCustomerInfo: Boolean) {
        resetVisibilityStates()
        menuButton.visibility = View.VISIBLE
        searchButton.visibility = View.VISIBLE
        readBarcodeButton.visibility = View.VISIBLE
        basketLayout.visibility = View.VISIBLE
        if (withCustomerInfo) {
            brandLogoView.visibility = View.VISIBLE
            customerInfoLayout.visibility = View.VISIBLE
        } else {
            appBarTitleView.visibility = View.VISIBLE
        }
    }

    /**
     * Leaves the title as the only visible managed view.
     */
    fun showTitleOnly() {
        resetVisibilityStates()
        appBarTitleView.visibility = View.VISIBLE
    }

    /**
     * The customer name view and the basket badge are not touched here. They follow their parent
     * layouts, so hiding customerInfoLayout or basketLayout also hides them.
     */
    fun resetVisibilityStates() {
        backButton.visibility = View.GONE
        menuButton.visibility = View.GONE
        styleButton.visibility = View.GONE
        appBarTitleView.visibility = View.GONE
        searchButton.visibility = View.GONE
        readBarcodeButton.visibility = View.GONE
        basketLayout.visibility = View.GONE
        customerInfoLayout.visibility = View.GONE
        brandLogoView.visibility = View.GONE
    }
}
