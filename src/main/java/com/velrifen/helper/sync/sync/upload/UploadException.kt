package com.velrifen.helper.sync.sync.upload

import com.velrifen.helper.utilities.S3UploadItem

/**
 * An upload that failed, with the item it was for.
 */
class UploadException(val s3Item: S3UploadItem, cause: Throwable) :
        Exception("Could not upload ${s3Item.filePath}: ${cause.message}", cause)
