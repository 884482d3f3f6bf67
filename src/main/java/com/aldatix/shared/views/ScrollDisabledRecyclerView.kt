/*
 * Measures its content at full height, so the list shows every item and has no scrolling of its
 * own.
 */
package com.aldatix.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ScrollDisabledRecyclerView : RecyclerView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // An AT_MOST bound of Int.MAX_VALUE shr 2 lets the view grow to fit every child. The shift
        // keeps the size within the bits MeasureSpec has for it.
        val scrollDisabledHeightSpec = View.MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, View.MeasureSpec.AT_MOST)
        super.onMeasure(widthSpec, heightSpec)
        super.onMeasure(widthSpec, scrollDisabledHeightSpec)
        layoutParams.height = measuredHeight
    }
}
