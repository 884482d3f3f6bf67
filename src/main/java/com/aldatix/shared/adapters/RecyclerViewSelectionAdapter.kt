/*
 * Shows a flat list of section headers and selectable rows in a RecyclerView and marks one row as
 * selected. The view type for each position depends on whether its entry implements SectionHeader;
 * every other entry is cast to SectionData when it is bound. Both kinds use one layout, and the
 * view holder hides either the header text or the row container. Tapping a row stores it in
 * selectedRowData and rebinds the whole list, so only the matching row shows its indicator.
 */
package com.aldatix.shared.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.baktat.blgstuttgart.R

class RecyclerViewSelectionAdapter(
    val listSections: List<SectionItem>,
    var selectedRowData: SectionData?
) : RecyclerView.Adapter<RecyclerViewSelectionAdapter.SectionViewHolder>() {

    /**
     * Any entry that is not a SectionHeader gets VIEW_TYPE_ITEM.
     */
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_HEADER = 1

    override fun getItemCount(): Int {
        // Every entry counts, since rows are read by their position in the list; a header whose
        // text is null shows as an empty header.
        return listSections.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (listSections[position] is SectionHeader) {
            VIEW_TYPE_HEADER
        } else {
            VIEW_TYPE_ITEM
        }
    }

    override fun onBindViewHolder(viewHolder: SectionViewHolder, position: Int) {
        val item = listSections[position]
        if (getItemViewType(position) == VIEW_TYPE_HEADER) {
            val header = item as SectionHeader
            viewHolder.bindHeader(header.getHeaderText() ?: "")
        } else {
            // A SectionItem that is neither a header nor SectionData throws a ClassCastException
            // here.
            val data = item as SectionData
            viewHolder.bindData(data)
            // Uses equals, so an equal but distinct object also shows as selected.
            if(selectedRowData==item){
                viewHolder.selectionIndicator.visibility = View.VISIBLE
            }else{
                // INVISIBLE keeps the indicator's space, so unselected rows keep the same layout.
                viewHolder.selectionIndicator.visibility = View.INVISIBLE
            }
            viewHolder.itemView.setOnClickListener {
                selectedRowData = item
                // Rebinds every row, which clears the indicator on the previously selected row.
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_table_selection, parent,false)
        return SectionViewHolder(view)
    }

    interface SectionItem

    interface SectionData: SectionItem {
        fun getOverLine(): String
        fun getTitle(): String
    }

    interface SectionHeader: SectionItem {
        fun getHeaderText(): String?
    }

    class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val headerText: TextView = itemView.findViewById(R.id.headerView)
        private val itemContainer: LinearLayout = itemView.findViewById(R.id.itemContainer)

        private val overLineText: AppCompatTextView = itemView.findViewById(R.id.overLineView)
        private val titleText: AppCompatTextView = itemView.findViewById(R.id.titleView)
        /**
         * Public because the adapter toggles it directly after binding.
         */
        val selectionIndicator: AppCompatImageView = itemView.findViewById(R.id.selectionIndicatorView)

        /**
         * Sets both visibilities on every bind, so a holder never keeps the other kind's layout.
         */
        fun bindHeader(text: String) {
            headerText.text = text
            itemContainer.visibility = View.GONE
            headerText.visibility = View.VISIBLE
        }

        fun bindData(data: SectionData) {
            headerText.visibility = View.GONE
            itemContainer.visibility = View.VISIBLE
            overLineText.text = data.getOverLine()
            titleText.text = data.getTitle()
        }
    }

}
