package com.velrifen.helper.sync.models

import com.google.gson.annotations.SerializedName

/**
 * Short-lived S3 keys handed out by the CMS (GET api/s3/credentials).
 */
data class AmazonS3Credentials(
    @SerializedName("access_key_id") val accessKeyId: String,
    @SerializedName("secret_access_key") val secretAccessKey: String,
    @SerializedName("session_token") val sessionToken: String? = null
)
