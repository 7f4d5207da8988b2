package com.velrifen.helper.sync.sync.download

import com.velrifen.helper.utilities.S3Item

/**
 * A download that failed, with the item it was for.
 */
class DownloadException(val s3Item: S3Item, cause: Throwable) :
        Exception("Could not download ${s3Item.s3URL.fileName}: ${cause.message}", cause)
