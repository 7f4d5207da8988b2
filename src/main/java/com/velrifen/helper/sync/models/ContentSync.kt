/*
 * Gson models of the content sync response: a success flag and an optional data block of lists.
 * Every property of ContentSyncData, Hierarchy and Translation is nullable, so readers check each
 * one before use.
 */
package com.velrifen.helper.sync.models

import com.google.gson.annotations.SerializedName
import com.velrifen.helper.models.ApplicationAuthProviderOIDC
import com.velrifen.helper.models.ApplicationLanguage
import com.velrifen.helper.models.ApplicationModel
import com.velrifen.helper.models.ContentCategory
import com.velrifen.helper.models.ContentFile
import com.velrifen.helper.models.Product
import com.velrifen.helper.models.Room
import com.velrifen.helper.models.Tag

/**
 * The body of the CMS content sync call.
 */
class ContentSync(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: ContentSyncData?
)

/**
 * An absent key leaves its list null, not empty.
 */
class ContentSyncData(
    @SerializedName("application") val application: ApplicationModel?,
    @SerializedName("products") val products: List<Product>?,
    @SerializedName("categories") val categories: List<ContentCategory>?,
    @SerializedName("files") val files: List<ContentFile>?,
    @SerializedName("rooms") val rooms: List<Room>?,
    @SerializedName("hierarchies") val hierarchies: List<Hierarchy>?,
    @SerializedName("tags") val tags: List<Tag>?,
    @SerializedName("translations") val translations: List<Translation>?,
    @SerializedName("languages") val languages: List<ApplicationLanguage>?,
    @SerializedName("auth_providers") val authProviders: List<ApplicationAuthProviderOIDC>?
)

/**
 * One hierarchy entry with its id, name and image string.
 */
class Hierarchy(
    @SerializedName("id") val id: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("image") val image: String?
)

/**
 * A text for one field of a content item in one locale. For example, content_id, field_name and
 * locale_code together select the text.
 */
class Translation(
    @SerializedName("content_id") val contentId: String?,
    @SerializedName("field_name") val fieldName: String?,
    @SerializedName("locale_code") val localeCode: String?,
    @SerializedName("text") val text: String?
)
