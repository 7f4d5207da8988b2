/*
 * Displays a list of items as content item cards in a RecyclerView. Each created view holder gets
 * its own presenter from the supplied factory. Each bind hands the item at that position to that
 * presenter. It then colors the title, subtitle and card background from the current application's
 * settings, or from fallback color resources.
 */
package com.velrifen.helper.contentitem

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.velrifen.helper.R
import com.velrifen.helper.databinding.DataboundViewHolder
import com.velrifen.helper.databinding.ViewContentItemBinding
import com.velrifen.helper.models.ApplicationModel
import com.velrifen.helper.utilities.HelperUtil

abstract class ContentItemRecyclerAdapter<T, W : ContentItemPresenterDelegate<T>>(var delegateCreator: () -> ContentItemPresenterDelegate<T>)
    : RecyclerView.Adapter<DataboundViewHolder<ViewContentItemBinding>>() {

    private var contentItems = emptyList<T>()

    fun setContentItems(contentItems: List<T>) {
        // An empty list is ignored, so the adapter keeps showing the previous items rather than
        // clearing.
        if (contentItems.isNotEmpty()) {
            this.contentItems = contentItems
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataboundViewHolder<ViewContentItemBinding> {
        val binding =
                ViewContentItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        binding.apply {
            // There is one presenter per view holder, and it is reused for whichever item the
            // holder is later bound to.
            presenter = delegateCreator.invoke()
        }.also {
            return DataboundViewHolder(it)
        }
    }

    override fun getItemCount(): Int = contentItems.size
    override fun onBindViewHolder(holder: DataboundViewHolder<ViewContentItemBinding>, position: Int) {
        holder.binding.presenter?.bind(contentItems[position])
        val appItemTitleColor = ApplicationModel.getCurrentApplication().appItemTitleColor
        val appItemSubtitleColor = ApplicationModel.getCurrentApplication().appItemSubtitleColor
        val appCardBackgroundColor = ApplicationModel.getCurrentApplication().appCardBackgroundColor

        // A null or empty setting falls back to the table cell resource color. Otherwise
        // Color.parseColor reads the string, e.g. "#FF0000" gives red, and an unparseable value
        // throws IllegalArgumentException.
        if (appItemTitleColor.isNullOrEmpty()) {
            holder.binding.tvTitle.setTextColor(ContextCompat.getColor(HelperUtil.appContext, R.color.table_cell_title))
        } else {
            holder.binding.tvTitle.setTextColor(Color.parseColor(appItemTitleColor))
        }

        if (appItemSubtitleColor.isNullOrEmpty()) {
            holder.binding.tvSubTitle.setTextColor(ContextCompat.getColor(HelperUtil.appContext, R.color.table_cell_subtitle))
        } else {
            holder.binding.tvSubTitle.setTextColor(Color.parseColor(appItemSubtitleColor))
        }

        if (appCardBackgroundColor.isNullOrEmpty()) {
            holder.binding.constraintLayout.setBackgroundColor(ContextCompat.getColor(HelperUtil.appContext, R.color.table_cell_background))
        } else {
            holder.binding.constraintLayout.setBackgroundColor(Color.parseColor(appCardBackgroundColor))
        }

        // Forces all binding expressions to re-evaluate so the presenter's newly bound values are
        // shown.
        holder.binding.invalidateAll()
    }

    fun getContentItems(): List<T> = contentItems
}
