package com.velrifen.helper.utilities

import android.content.Context
import timber.log.Timber
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * Unpacks the zip at zipPath (a spin file: frames and a JSON file) into the cache, under name.
 */
class ZipDecompressor(context: Context, private val zipPath: String?, name: String?) {

    private val outDir = File(context.cacheDir, "unzipped/$name")

    var imageFiles: Array<File> = emptyArray()
        private set

    /**
     * The zip's JSON file; one that does not exist when the zip holds none.
     */
    var jsonFile = File(outDir, "$name.json")
        private set

    fun unzip() {
        outDir.deleteRecursively()
        try {
            ZipInputStream(FileInputStream(zipPath.orEmpty())).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val out = File(outDir, entry.name)
                    // An entry may not reach outside outDir ("../" names).
                    if (entry.isDirectory || !out.canonicalPath.startsWith(outDir.canonicalPath + File.separator)) continue
                    out.parentFile!!.mkdirs()
                    out.outputStream().use { zip.copyTo(it) }
                }
            }
        } catch (e: IOException) {
            Timber.d("ZipDecompressor: %s", e.message)
        }
        val files = outDir.walk().filter { it.isFile }.toList()
        imageFiles = files.filter { it.extension.lowercase() in IMAGE_EXTENSIONS }.toTypedArray()
        files.firstOrNull { it.extension.equals("json", true) }?.let { jsonFile = it }
    }

    companion object {
        private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")
    }
}
