package com.velrifen.helper.products.contentcategory

import com.velrifen.helper.contentitem.ContentItemRecyclerAdapter
import com.velrifen.helper.models.ContentCategory

/**
 * Lists categories; each holder's presenter reports a tap to onClick.
 */
class ContentCategoryAdapter(onClick: (ContentCategory) -> Unit) :
    ContentItemRecyclerAdapter<ContentCategory, ContentCategoryItemPresenter>({ ContentCategoryItemPresenter(onClick) })
