/*
 * Strips every item decoration, removing index 0 until none remain.
 */
package com.velrifen.helper.extensions

import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.removeItemDecorations() {
    while (itemDecorationCount > 0) {
        removeItemDecorationAt(0)
    }
}
