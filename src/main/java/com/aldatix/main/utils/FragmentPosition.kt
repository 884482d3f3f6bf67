/*
 * Maps each slot to a back-stack key and a frame. Full reuses Left's key and Left's frame.
 */
package com.aldatix.main.utils

import androidx.annotation.IdRes
import com.baktat.blgstuttgart.R

enum class FragmentPosition(val backStackKey: String) {
    Left("left"),
    Right("right"),
    Full("left");

    val layoutId: Int @IdRes get() = if (this == Right) R.id.rightFrame else R.id.leftFrame
}
