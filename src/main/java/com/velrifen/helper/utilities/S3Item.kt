package com.velrifen.helper.utilities

/**
 * One S3 object to download; after a download the row entryId (column COL_ID) of table gets
 * "FALSE" in flagColumn. Items sort by priority (lower first, null last), then by url.
 */
class S3Item(
    val table: String?,
    val flagColumn: String?,
    val url: String,
    val COL_ID: String?,
    val priority: Int?,
    val entryId: Long
) : Comparable<S3Item> {

    val s3URL: S3URL = S3URL(url)

    override fun compareTo(other: S3Item): Int =
        compareValuesBy(this, other, { it.priority ?: Int.MAX_VALUE }, { it.url })

    /**
     * Parses a path-style URL "http(s)://host/bucket/dir/file" or "s3://bucket/dir/file". dir is
     * the key's folder with a leading slash ("" at the bucket's root); files are kept locally at
     * external files dir + dir + "/" + fileName.
     */
    class S3URL(url: String) {
        val bucket: String
        val key: String
        val dir: String
        val fileName: String

        init {
            val rest = url.substringAfter("://").substringBefore('?')
            val path = if (url.startsWith("s3://")) rest else rest.substringAfter('/', "")
            bucket = path.substringBefore('/')
            key = path.substringAfter('/', "")
            fileName = key.substringAfterLast('/')
            dir = key.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "/$it" }
        }
    }
}
