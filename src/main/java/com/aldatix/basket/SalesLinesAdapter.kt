/*
 * Displays the basket's sales lines in a RecyclerView, reading them live from
 * BasketManager.salesLines, with one layout for top-level lines and another for lines that have a
 * parent line. Each bind looks up the matching pre-order campaign line in the given Realm and
 * hands it to LineViewHolder. Top-level rows also get click handlers that pass note edits, removal
 * and row taps to the delegate. The list is read through a getter on every call, so counts and
 * positions always reflect BasketManager's current list.
 */
package com.aldatix.basket

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import com.baktat.blgstuttgart.R
import com.aldatix.managers.BasketManager
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.SalesLine
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.viewHolder.LineViewHolder

class SalesLinesAdapter(val context: Activity, val realm: io.realm.Realm): androidx.recyclerview.widget.RecyclerView.Adapter<LineViewHolder>() {

    /**
     * Receives the row actions; while it is null, taps on the note, the remove button and the row
     * itself do nothing.
     */
    var delegate: Delegate? = null
    private val salesLines: io.realm.RealmList<SalesLine> get() = BasketManager.salesLines

    override fun getItemViewType(position: Int): Int {
        return if (salesLines[position]?.parentLineNo != 0) {
            LineViewHolder.ViewType.Deposit.value // Child lines (and missing ones) have Deposit type
        } else LineViewHolder.ViewType.Line.value // Top-level lines are Line type
    }

    override fun onBindViewHolder(holder: LineViewHolder, position: Int) {
        // skip positions without a sales line
        val salesLine = salesLines[position] ?: return

        // Matches on both the campaign line number and its header number; findFirst yields null
        // when nothing matches, and the holder is then bound with that null.
        val relatedCampaignLine = realm
            .where(PreOrderCampaignLine::class.java)
            .equalTo("lineNo", salesLine.preOrderCampaignLineNo)
            .and()
            .equalTo("headerNo", salesLine.preOrderCampaignNo)
            .findFirst()

        holder.bind(salesLine, context, relatedCampaignLine)
        // Only top-level rows get listeners; deposit rows are bound for display only.
        if (holder.itemViewType == LineViewHolder.ViewType.Line.value) {

            holder.notesView!!.setOnClickListener(object: android.view.View.OnClickListener {
                override fun onClick(view: android.view.View) {
                    // Passes the current note as the initial text, with no prompt and no cancel
                    // handler, so only confirming the dialog changes anything.
                    delegate?.showConfirmDialog(salesLine.note, null, null, object: com.aldatix.shared.views.TextEntryView.PositiveButtonClickListener {
                        override fun onClickPositiveButton(button: com.google.android.material.button.MaterialButton?, value: String?) {
                            BasketManager.setNote(value, salesLine)
                            // Reads the note back after setNote rather than using value, so the
                            // row shows what was stored: real text in plain black, otherwise the
                            // italic placeholder style.
                            if (!salesLine.note.isNullOrEmpty())
                            {
                                holder.notesView.text = salesLine.note
                                holder.notesView.setTextColor(Color.BLACK)
                                holder.notesView.typeface = Typeface.DEFAULT
                            }
                            else
                            {
                                holder.notesView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC)
                                holder.notesView.setTextColor(holder.notesView.resources.getColor(R.color.colorDark))
                                holder.notesView.translate()
                            }
                            // Rebinds the rows, which also attaches fresh listeners to this
                            // holder.
                            notifyDataSetChanged()
                        }
                    })
                }
            })

            holder.removeItemButton!!.setOnClickListener(object: android.view.View.OnClickListener {
                override fun onClick(view: android.view.View) {
                    // Detaches itself first, so a second tap before the row goes away cannot
                    // request removal of the same line twice; the next bind sets it again.
                    holder.removeItemButton.setOnClickListener(null)
                    delegate?.onSalesLineDeleteRequested(salesLine)
                }
            })

            holder.itemView.setOnClickListener(object: android.view.View.OnClickListener {
                override fun onClick(view: android.view.View) {
                    delegate?.onSalesLineSelected(salesLine)
                }
            })
            // When line comments are turned off in the app settings, the notes field is hidden and
            // made inert, even though its listener was set above.
            if (!AppUtils.getAppSetting().salesLineCommentEnabled){
                holder.notesView.isClickable = false
                holder.notesView.isFocusable = false
                holder.notesView.visibility = android.view.View.GONE

            }
        }
    }

    override fun getItemCount(): Int {
        return salesLines.count()
    }

    /**
     * viewType comes from getItemViewType, so any value other than Line gets the deposit layout.
     */
    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): LineViewHolder {
        val view = if (viewType == LineViewHolder.ViewType.Line.value) {
            android.view.LayoutInflater.from(parent.context).inflate(R.layout.listitem_salesline, parent, false)
        } else {
            android.view.LayoutInflater.from(parent.context).inflate(R.layout.listitem_line_deposit, parent, false)
        }
        return LineViewHolder(view)
    }

    interface Delegate {
        fun showConfirmDialog(initText: String?, prompt: String?, negativeButtonClickListener: com.aldatix.shared.views.TextEntryView.NegativeButtonClickListener?, positiveClickListener: com.aldatix.shared.views.TextEntryView.PositiveButtonClickListener?)
        fun onSalesLineDeleteRequested(salesLine: SalesLine)
        fun onSalesLineSelected(salesLine: SalesLine)
    }
}
