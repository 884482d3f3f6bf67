/*
 * Resets the favorite icon when a Volley request fails, so the view shows the filled or outlined
 * heart that matches the favorite state given at construction.
 */
package com.aldatix.item.activity

import androidx.appcompat.widget.AppCompatImageView
import com.android.volley.Response
import com.android.volley.VolleyError
import com.baktat.blgstuttgart.R

class ImageFavoriteErrorListener(private val view: AppCompatImageView?, private var isFavorite: Boolean): Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // A null view turns the error into a no-op.
        view?.setImageDrawable(view.resources.getDrawable(
            if (isFavorite) R.drawable.ic_favorite
            else R.drawable.ic_favorite_border
        ))
    }
}
