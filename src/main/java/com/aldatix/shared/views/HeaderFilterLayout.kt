/*
 * A header row with a title and an action button that can act as a date filter.
 * prepareForDateFilter sets one click handler on both the button and the title. Each click builds
 * a fresh dialog with two tabs: the first tab means no date, and the second enables a date picker.
 * The user's choice goes back through the completion callback as a Date, or null for no date. The
 * dialog is shown and dismissed only through the supplied DialogManager.
 */
package com.aldatix.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.baktat.blgstuttgart.R
import com.aldatix.EdafApplication
import com.aldatix.managers.DialogManager
import com.aldatix.managers.TranslationManager
import com.google.android.material.tabs.TabLayout
import java.util.Calendar
import java.util.Date
import java.util.Locale

class HeaderFilterLayout : LinearLayout {
    private val titleTextView: AppCompatTextView
    val actionButton: AppCompatImageView

    /**
     * Reads and writes the title view directly, so the value always matches what is on screen.
     */
    var titleText: String
        get() { return titleTextView.text.toString() }
        set(value) {
            titleTextView.text = value
        }

    constructor(context: Context, attrs : AttributeSet?) : super(context, attrs) {
        inflate(this.context, R.layout.layout_header_info_filter, this)
        titleTextView = this.findViewById(R.id.titleTextView)
        actionButton = this.findViewById(R.id.actionButton)
    }

    /**
     * Calling this again replaces both click listeners, so only the latest callbacks are used.
     * Each click inflates a new dialog view, so tab listeners never pile up across clicks.
     */
    fun prepareForDateFilter(dialogManager: DialogManager, oldDateCaller: () -> Date?, completion: (Date?) -> Unit) {
        val onClickListener = object : OnClickListener {
            override fun onClick(v: View?) {
                // The default locale is set before the dialog is inflated, so the DatePicker is
                // built under the app's locale.
                Locale.setDefault(EdafApplication.getLocale())

                val view = LayoutInflater.from(this@HeaderFilterLayout.context).inflate(R.layout.dialogbox_order_filter, null)

                val tabLayout = view.findViewById<TabLayout>(R.id.tab_layout2)
                val touchInterceptLayout = view.findViewById<RelativeLayout>(R.id.touchInterceptLayout)
                val datePicker = view.findViewById<DatePicker>(R.id.datePicker)

                // The layout must define at least two tabs, or these !! calls throw.
                tabLayout.getTabAt(0)!!.setText(TranslationManager.translate("ActiveCustomer"))
                tabLayout.getTabAt(1)!!.setText(TranslationManager.translate("All"))

                // This empty listener still consumes taps. While the overlay is visible it covers
                // the picker, so touches cannot reach it.
                touchInterceptLayout.setOnClickListener {
                    //-- intercepts touches while the date picker is disabled
                }

                // The previous date is fetched on every click, so the dialog opens on the current
                // filter rather than on the one in place when this method was called.
                val old = oldDateCaller()
                if (old != null) {
                    val calendar = Calendar.getInstance()
                    calendar.time = old
                    datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                }

                val now = Calendar.getInstance()
                // Sets the upper limit to the current moment, so no future day can be picked.
                datePicker.maxDate = now.time.time

                val disableDatePicker : (disable: Boolean)->Unit = { disable ->
                    if (disable) {
                        datePicker.isEnabled = false
                        datePicker.isClickable = false
                        datePicker.alpha = 0.3f
                        touchInterceptLayout.visibility = View.VISIBLE
                    } else {
                        datePicker.isEnabled = true
                        datePicker.isClickable = true
                        datePicker.alpha = 1.0f
                        touchInterceptLayout.visibility = View.GONE
                    }
                }
                tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        disableDatePicker(tab.position == 0)
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {
                    }

                    override fun onTabReselected(tab: TabLayout.Tab) {
                    }
                })

                // The initial state is set by hand because selecting a tab that is already
                // selected fires onTabReselected, not onTabSelected. With no previous date, tab 0
                // stays selected and the picker would otherwise remain enabled.
                disableDatePicker(old == null)

                val btnOk = view.findViewById<Button>(R.id.btnOk)
                val btnCancel = view.findViewById<Button>(R.id.btnCancel)

                btnCancel.text = TranslationManager.translate("Cancel")
                btnOk.text = TranslationManager.translate("Ok")

                btnCancel.setOnClickListener {
                    dialogManager.dismissDialog()
                }

                btnOk.setOnClickListener(object : OnClickListener {
                    override fun onClick(v : View?) {
                        dialogManager.dismissDialog()

                        // Tab 0 always yields null, whatever the picker shows. Otherwise the
                        // picker's zero-based month goes straight into Calendar.set, which is also
                        // zero-based. Only year, month and day are replaced, so the result keeps
                        // the current time of day rather than midnight.
                        val date: Date? =
                            (if (tabLayout.selectedTabPosition == 0) {
                                null
                            } else {
                                val day = datePicker.dayOfMonth
                                val month = datePicker.month
                                val year = datePicker.year
                                val calendar = Calendar.getInstance()
                                calendar.set(year, month, day)
                                calendar.time
                            })

                        // The dialog is dismissed before the callback runs, so the completion code
                        // never sees it on screen.
                        completion(date)
                    }
                })

                dialogManager.showView(view)

                // Tab selection is posted so it runs after showView has attached the view. A
                // previous date selects tab 1, which fires onTabSelected and enables the picker.
                view.post(object : Runnable {
                    override fun run() {
                        val selectedInd = if (old == null) 0 else 1
                        val selectedTab: TabLayout.Tab? = tabLayout.getTabAt(selectedInd)

                        selectedTab?.select()
                    }
                })
            }
        }

        actionButton.setOnClickListener(onClickListener)
        titleTextView.setOnClickListener(onClickListener)
    }
}
