package com.velrifen.helper.models

import com.google.gson.annotations.SerializedName

/**
 * A search term that finds the content file contentFileId.
 */
data class SearchTerm(
    @SerializedName("content_file_id") val contentFileId: String?,
    @SerializedName("term") val term: String?
)
