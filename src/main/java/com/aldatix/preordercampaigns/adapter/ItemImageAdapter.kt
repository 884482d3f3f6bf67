/*
 * Shows item images in a row in which each image after the first is shifted left to overlap its
 * neighbour. Binding loads the image and then resets the holder's layout params by position.
 * Holders move between positions when recycled, so every bind sets the margin again.
 */
package com.aldatix.preordercampaigns.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.baktat.blgstuttgart.R
import com.aldatix.managers.ImageManager
import com.aldatix.models.Item

class ItemImageAdapter(val items: List<Item>) :
    RecyclerView.Adapter<ItemImageAdapter.ImageViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bind(items[position])
        // images after the first overlap the previous one
        if (position != 0) {
            // The new params copy the current width and height, so only the margin changes.
            val lp = LinearLayout.LayoutParams(holder.layoutItemImage.layoutParams.width, holder.layoutItemImage.layoutParams.height)
            // setMargins takes pixels, so the overlap is 16 px whatever the screen density.
            lp.setMargins(-16,0,0,0)
            // Position 0 gets fresh params below, so a holder recycled from a later position
            // does not keep its -16 margin.
            holder.layoutItemImage.layoutParams = lp
        } else {
            val lp = LinearLayout.LayoutParams(holder.layoutItemImage.layoutParams.width, holder.layoutItemImage.layoutParams.height)
            lp.setMargins(0,0,0,0)
            holder.layoutItemImage.layoutParams = lp
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ImageViewHolder {
        val inflatedView = LayoutInflater.from(parent.context)
            .inflate(R.layout.listitem_image, parent, false)
        return ImageViewHolder(inflatedView)
    }

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val view: View = itemView
        val layoutItemImage: LinearLayout = itemView.findViewById(R.id.layoutItemImage)
        fun bind(item: Item) {
            val imgItem = view.findViewById<AppCompatImageView>(R.id.imgItem)
            // Set visible on every bind, so the row never depends on a visibility left over from
            // earlier use.
            layoutItemImage.visibility = View.VISIBLE
            ImageManager.loadImage(imgItem, item.visual)
        }
    }
}
