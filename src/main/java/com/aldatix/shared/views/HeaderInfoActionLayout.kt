/*
 * Inflates a header with a title, a subtitle and an image button, and exposes all three for
 * callers to fill in and wire up. The layout must contain each of these ids, because they are
 * looked up once in the constructor.
 */
package com.aldatix.shared.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import com.baktat.blgstuttgart.R

class HeaderInfoActionLayout : LinearLayout {
    val titleTextView: AppCompatTextView
    val subtitleTextView: AppCompatTextView
    val actionButton: AppCompatImageButton

    constructor(context: Context, attrs : AttributeSet?) : super(context, attrs) {
        inflate(this.context, R.layout.layout_header_info_action, this)

        titleTextView = this.findViewById(R.id.titleTextView)
        subtitleTextView = this.findViewById(R.id.subtitleTextView)
        actionButton = this.findViewById(R.id.actionButton)
    }
}
