/*
 * Hosts the product screens in R.id.product_container through the child fragment manager.
 * onViewCreated adds the category list of the first product, and contentCategoryClicked replaces
 * it with that category's files as a child back-stack entry.
 */
package com.velrifen.helper.products.container

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.velrifen.helper.R
import com.velrifen.helper.dbagents.ContentCategoryDAO
import com.velrifen.helper.dbagents.ProductDAO
import com.velrifen.helper.models.ContentCategory
import com.velrifen.helper.products.contentcategory.ContentCategoryListFragment
import com.velrifen.helper.products.contentfile.ContentFileListFragment

/**
 * Shows the categories of the application's first product; a tapped category's files replace
 * them, and Back returns to the categories.
 */
class ProductContainerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_product_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After a restore, the child manager recreates its fragments, so adding the list again
        // would stack a second one.
        if (savedInstanceState != null) return
        val context = requireContext()
        // With no product, the list is empty and the category list still shows.
        val categories = ProductDAO.getAllProducts(context).firstOrNull()
            ?.let { ContentCategoryDAO.getCategoriesForProduct(context, it.id) } ?: emptyList()
        childFragmentManager.beginTransaction()
            .add(R.id.product_container, ContentCategoryListFragment.newInstance(categories))
            .commit()
    }

    /**
     * Each tap adds one entry. For example, tapping two categories and popping once shows the
     * first category's files.
     */
    fun contentCategoryClicked(category: ContentCategory) {
        childFragmentManager.beginTransaction()
            .replace(R.id.product_container, ContentFileListFragment.newInstance(category.id))
            .addToBackStack(null)
            .commit()
    }

    companion object {
        fun newInstance() = ProductContainerFragment()
    }
}
