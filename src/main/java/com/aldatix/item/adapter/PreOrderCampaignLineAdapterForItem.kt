/*
 * Lists the pre-order campaign lines offered for one item, one row per line, and turns a tap on a
 * row's add button into a callback with the typed quantity. getView reuses rows through a view
 * holder stored in the view's tag, binds each line with the shared Realm and item, and attaches a
 * fresh click listener on every bind. After the callback runs, the quantity field is reset and the
 * hosting activity is finished. The optional lineNo and headerNo pick one row whose quantity field
 * gets focus.
 */
package com.aldatix.item.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.baktat.blgstuttgart.R
import com.aldatix.item.viewholder.PreOrderCampaignLineViewHolderForItem
import com.aldatix.models.Item
import com.aldatix.models.PreOrderCampaignLine

import io.realm.Realm

import java.util.ArrayList

class PreOrderCampaignLineAdapterForItem(
    private val preOrderCampaignLineList: ArrayList<PreOrderCampaignLine>,
    private val lineNo: Int ? ,
    private val headerNo : String = "",
    private val realm: Realm,
    private val item: Item,
    val context: Activity,
    val onAddButtonClickCompletion: ((preOrderCampaignLine: PreOrderCampaignLine, quantity : Double) -> Unit)?,
) : BaseAdapter() {

    override fun getCount(): Int {
        return preOrderCampaignLineList.size
    }

    override fun getItem(position: Int): Any {
        return preOrderCampaignLineList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Rows are recycled, so the click listener and the focus request are set again on every call
     * for the row's current line.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View?
        val holder: PreOrderCampaignLineViewHolderForItem

        if (convertView == null) {
            view = LayoutInflater.from(parent?.context)
                    .inflate(R.layout.listitem_pre_order_campaign, parent, false)
            holder = PreOrderCampaignLineViewHolderForItem(view)
        } else {
            view = convertView
            // A reused view always carries its holder in the tag, because the tag is written on
            // every call below.
            holder = convertView.tag as PreOrderCampaignLineViewHolderForItem

        }
       val line =  preOrderCampaignLineList[position]
        holder.bind(preOrderCampaignLineList[position], realm,this.item)
        view?.tag = holder

        holder.btnAdd.setOnClickListener {
            onAddButtonClickCompletion?.let {
                // A comma becomes a dot so "2,5" parses as 2.5; blank or unparsable text gives
                // 0.0.
                var count = holder.edtCountForCampaign.text.toString().replace(",",".")
                    .let {
                        if (it.isNullOrBlank()) {
                            0.0
                        }
                        else{
                            it.toDoubleOrNull() ?: 0.0
                        }
                    }
                // The order is callback, then reset to "1", then finish. With a null callback the
                // button does nothing.
                it.invoke(line,count)
                holder.edtCountForCampaign.setText("1")
                context.finish()
            }

        }

        // Focus goes only to the row whose lineNo and headerNo both match. headerNo defaults to an
        // empty string.
        if (lineNo != null) {
            if (line.lineNo == lineNo) {
                if(line.headerNo!!.contentEquals(headerNo)){
                    holder.edtCountForCampaign.requestFocus()
                }
            }
        }

        return view!!
    }

}
