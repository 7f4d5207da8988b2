package com.velrifen.helper.utilities

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * List view of T items; the Share+ layout keeps one (files_list) beside its RecyclerView.
 */
class DynamicListView<T> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListView(context, attrs)
