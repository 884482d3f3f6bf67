/*
 * A menu row with an icon, a title and an optional switch, set up from XML attributes. The
 * constructor reads the styleable attributes and applies each one, then recycles the array. The
 * alignment and title setters also serve as the public way to change the row at runtime.
 */
package com.aldatix.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import com.baktat.blgstuttgart.R

class MenuItemView : LinearLayout {
    val iconView: AppCompatImageView
    val titleTextView: TranslatableTextView
    val switchView: Switch

    /**
     * Both shorter constructors delegate here with defStyleAttr 0. The setter of textContentMode
     * touches titleTextView, so the views must be looked up before the attributes are applied.
     */
    constructor(context: Context, attrs : AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.view_menu_item, this)

        iconView = this.findViewById(R.id.iconView)
        titleTextView = this.findViewById(R.id.titleTextView)
        switchView = this.findViewById(R.id.switchView)

        // Indices below are positions in R.styleable.MenuItemView and must match that array's
        // order.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MenuItemView)

        // -1 marks a missing icon attribute. In that case the layout's own drawable is kept.
        val iconResId = typedArray.getResourceId(0, -1)
        if (iconResId != -1) {
            iconView.setImageDrawable(AppCompatResources.getDrawable(getContext(), iconResId))
        }

        // A translation key wins over a literal title. The title attribute is read only when no
        // key is given. The key is stored in the tag, which is also where the translationKey
        // getter reads it back.
        val translationKey = typedArray.getString(4)
        if (translationKey != null) {
            titleTextView.tag = translationKey
            titleTextView.translate()
        } else {
            val title = typedArray.getString(3)
            if (title != null) {
                titleTextView.setText(title)
            }
        }

        // A missing attribute falls back to START (0). An unknown value such as 7 maps to
        // UNDEFINED through findBy, which still aligns the text to its start.
        val integerValue = typedArray.getInteger(2, TextContentMode.START.value)
        val contentMode = TextContentMode.findBy(integerValue)
        textContentMode = contentMode

        val showsSwitch = typedArray.getBoolean(1, false)
        switchView.visibility = if (showsSwitch) View.VISIBLE else View.GONE

        typedArray.recycle()
    }

    var textContentMode: TextContentMode = TextContentMode.UNDEFINED
        set(value) {
            field = value

            val textAlignment = when (value) {
                TextContentMode.START, TextContentMode.UNDEFINED -> View.TEXT_ALIGNMENT_TEXT_START
                TextContentMode.CENTER -> View.TEXT_ALIGNMENT_CENTER
                TextContentMode.END -> View.TEXT_ALIGNMENT_TEXT_END
            }
            titleTextView.textAlignment = textAlignment
        }

    /**
     * The getter never returns null. An empty title comes back as an empty string.
     */
    var titleText: String?
        get() { return titleTextView.text.toString() }
        set(value) { titleTextView.setText(value) }

    var translationKey: String?
        get() { return titleTextView.tag as? String }
        set(value) {
            titleTextView.tag = value
            titleTextView.translate()
        }

    /**
     * The value numbers are the integers used by the XML attribute. -1 is not found in any entry
     * that the attribute is meant to produce.
     */
    enum class TextContentMode(val value: Int) {
        UNDEFINED(-1),
        START(0),
        CENTER(1),
        END(2)
        ;

        companion object {
            @JvmStatic
            fun findBy(value: Int): TextContentMode = values().firstOrNull { it.value == value } ?: UNDEFINED
        }
    }

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs : AttributeSet?) : this(context, attrs, 0)
}
