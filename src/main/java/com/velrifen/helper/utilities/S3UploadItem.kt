package com.velrifen.helper.utilities

/**
 * A local file to upload to the S3 object named by s3URL.
 */
class S3UploadItem(val filePath: String, val s3URL: S3Item.S3URL)
