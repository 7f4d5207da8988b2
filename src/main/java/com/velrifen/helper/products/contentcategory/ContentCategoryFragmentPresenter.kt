/*
 * Pairs the category adapter with a vertical LinearLayoutManager made from the given context.
 */
package com.velrifen.helper.products.contentcategory

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * What FragmentContentCategoryListBinding binds to its recycler.
 */
class ContentCategoryFragmentPresenter(context: Context, val adapter: ContentCategoryAdapter) {
    /**
     * One per presenter, since a layout manager serves only one RecyclerView.
     */
    val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context)
}
