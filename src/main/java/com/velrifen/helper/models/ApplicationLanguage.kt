package com.velrifen.helper.models

import com.google.gson.annotations.SerializedName

/**
 * A content language the CMS offers, e.g. code "eng", name "English".
 */
data class ApplicationLanguage(
    @SerializedName("code") val code: String?,
    @SerializedName("name") val name: String?
)
