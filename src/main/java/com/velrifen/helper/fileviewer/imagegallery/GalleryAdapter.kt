/*
 * Supplies a RecyclerView with full-page image views, one per ContentFile, and loads each file's
 * absolute path through Glide. Each bind shows that page's progress bar and requests the image
 * scaled inside its view at a size that HelperUtil picks for the path. The bar is hidden again
 * when Glide reports either success or failure.
 */
package com.velrifen.helper.fileviewer.imagegallery

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.velrifen.helper.R
import com.velrifen.helper.models.ContentFile
import com.velrifen.helper.utilities.HelperUtil

class GalleryAdapter(private var itemArrayList: List<ContentFile>) : RecyclerView.Adapter<GalleryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_image_viewer, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val file = itemArrayList[position]
        val context = holder.imageView.context
        // The returned list is read by index at the override call below, with index 1 used as the
        // width and index 0 as the height.
        val list = HelperUtil.overrideImageSizeForPath(context, file.getAbsolutePath(context))
        // Shown on every bind because a recycled view may still have the bar hidden from its
        // previous image.
        holder.itemView.findViewById<ProgressBar>(R.id.galleryProgressBar).visibility = View.VISIBLE
        val builder = Glide.with(context).load(file.getAbsolutePath(context)).addListener(object :
            RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean ): Boolean {
                holder.itemView.findViewById<ProgressBar>(R.id.galleryProgressBar).visibility = View.GONE
                // Returning false lets Glide continue with its default handling, so the target
                // still receives the error result here or the loaded image in onResourceReady.
                return false
            }
            override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean ): Boolean {
                holder.itemView.findViewById<ProgressBar>(R.id.galleryProgressBar).visibility = View.GONE
                return false
            }
        }).centerInside()
        builder.override(list[1], list[0]).into(holder.imageView)
    }

    override fun getItemCount() : Int {
        return itemArrayList.size
    }

    inner class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up once per holder, unlike the progress bar, which is searched for on each bind
         * and in each callback.
         */
        var imageView : ImageView = itemView.findViewById(R.id.imageView)
    }
}
