package com.velrifen.helper.databinding

import android.app.Application
import android.graphics.BitmapFactory
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.databinding.BindingAdapter

import com.velrifen.helper.dbagents.ContentCategoryDAO
import com.velrifen.helper.dbagents.ContentFileDAO
import com.velrifen.helper.dbagents.ProductDAO
import com.velrifen.helper.dbagents.RoomDAO
import com.velrifen.helper.translation.UserTranslationsManager
import com.velrifen.helper.utilities.HelperUtil
import com.velrifen.helper.utilities.S3Item

/**
 * Adapter that offers utility for applying data binding on Helper Views.
 */
object HelperDatabindingAdapter {

    /**
     * Databinding accepts a content id and an optional field name to identify a view
     * and replaces current content with the corresponding translation.
     * @param view: Auto detect the view. As of now it supports TextView and Button.
     * @param contentId: This id is used to fetch the translation.
     */
    @BindingAdapter(value = ["contentTranslate", "fieldName"], requireAll = false)
    @JvmStatic
    fun setContentTranslation(view: View, contentId: String?, fieldName: String? = null) {
        // A null contentId leaves the view's current text unchanged.
        contentId?.let {
            val localTranslation = UserTranslationsManager.getInstance(HelperUtil.appContext as Application)
                                        .getCurrentLocalTranslator()?.getTranslationForId(contentId, fieldName)

            // Every view that is not a Button is cast to TextView, so the bound view must be a
            // TextView or a subclass of it. Button is itself a TextView, so both branches only set
            // text.
            val activeView = if( getElementTypeFromView(view) == "Button") view as Button else view as TextView

            when(localTranslation){
                // A missing current translator also lands here and falls back to the default text.
                null -> {
                    activeView.text = getDefaultLocalText(contentId, fieldName)
                }

                else -> {
                    activeView.text = localTranslation
                }
            }
        }
    }

    // Auxuliary Method. Given a view, determine one of the types supported below and return it as a string.
    // Currently it only supports: 1. TextView (default), 2. Button
    private fun getElementTypeFromView(v: View): String{
        return when(v){
            is Button ->  { "Button" }

            else -> {
                "TextView"
            }
        }
    }

    // Auxuliary Method. Utilized in case a particular translation is not found and maps current
    // local text to the default language
    private fun getDefaultLocalText(contentId: String, fieldName: String?): String {
        val defaultTextTranslation: String = UserTranslationsManager.getInstance(HelperUtil.appContext as Application).
                getDefaultLocalTranslator()?.getTranslationForId(contentId, fieldName) ?: ""

        // An empty default translation is treated the same as a missing one.
        if (defaultTextTranslation.isEmpty()){
            // Just in case a translation is not found in the default language try to fetch the
            // corresponding value from the database as a last resource
            val contentFromFile = ContentFileDAO.getContentFileForID(HelperUtil.appContext, contentId)
            val contentFromRoom = RoomDAO.getRoomForId(HelperUtil.appContext, contentId)
            val contentFromProduct = ProductDAO.getProductForId(HelperUtil.appContext, contentId)
            val contentFromCategory = ContentCategoryDAO.getCategoryForId(HelperUtil.appContext, contentId)

            // The first non-null name wins, in this order: content file, room button title,
            // product, category. If all four are null, the empty default text is returned.
            return contentFromFile?.readableName
                ?: contentFromRoom?.buttonTitle
                ?: contentFromProduct?.productName
                ?: contentFromCategory?.categoryName
                ?: defaultTextTranslation

        } else {
            return defaultTextTranslation
        }
    }

    @BindingAdapter(value = ["s3ItemImage", "errorResource", "bottomRightCrop"], requireAll = false)
    @JvmStatic
    fun loadS3Image(imageView: ImageView, s3Url: S3Item.S3URL?, errorResourceId: Int?, bottomRightCrop: Boolean = false){

        s3Url?.let{

            // dir is appended directly after the files directory, so it needs its own leading
            // slash, e.g. ".../files" + "/img" + "/a.png".
            val filePath = "${imageView.context.getExternalFilesDir(null)}${it.dir}/${it.fileName}"
            // If the file is missing or cannot be decoded, decodeFile returns null and the image
            // is cleared. errorResource is not used in that case.
            imageView.setImageBitmap(BitmapFactory.decodeFile(filePath))
        } ?: run {
            errorResourceId?.let {
                imageView.setImageResource(it)
            }
        }
    }

}
