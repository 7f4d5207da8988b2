/*
 * Imports a StorySmarts CSV that is already in the app's external files directory into the
 * StorySmarts table. loadStorySmartToDatabase returns a Completable whose work runs on
 * subscription. It builds the file path from the application's storysmartsUrl, parses each data
 * line and inserts the rows through a single StorySmartsDatabaseHelper transaction. A missing URL
 * or a missing file completes without writing anything.
 */
package com.velrifen.helper.storysmarts

import android.content.Context
import com.velrifen.helper.models.ApplicationModel
import com.velrifen.helper.utilities.S3Item
import io.reactivex.Completable
import java.io.File
import timber.log.Timber

class StorySmartsLoader(private val context: Context) {

    companion object {
        private const val CSV_HEADER_INDEX = 1

        private const val INDEX_FILE_IN = 0
        private const val INDEX_FILE_OUT = 1
        private const val INDEX_WEIGHT = 2
    }

    fun loadStorySmartToDatabase(applicationModel: ApplicationModel): Completable {
        val databaseHelper = StorySmartsDatabaseHelper(context)
        Timber.d("In storysmart WTTF")
        return Completable.create { emitter ->
            val storyUrl = applicationModel.storysmartsUrl
            Timber.d("In storysmart sync")
            if (storyUrl != null) {
                val url = S3Item.S3URL(storyUrl)
                val file = File("${context.getExternalFilesDir(null)}${url.dir}/${url.fileName}")
                Timber.d("Using file $file")
                if (file.exists()) {
                    Timber.d("File exists")
                    databaseHelper.insertNewStorySmartsEntries {
                        file.bufferedReader().use { reader ->
                            reader
                                .lineSequence()
                                .drop(CSV_HEADER_INDEX)
                                .forEachIndexed { index, line ->
                                    line.split(",").run {
                                        val fileIn = getOrNull(INDEX_FILE_IN)?.toLongOrNull()
                                        val fileOut = getOrNull(INDEX_FILE_OUT)?.toLongOrNull()
                                        val weight = getOrNull(INDEX_WEIGHT)?.toFloatOrNull()
                                        if (fileIn != null && fileOut != null && weight != null)
                                            insertStorySmartsEntry(index, fileIn, fileOut, weight)
                                    }
                                }
                        }
                    }
                    // Completion is signalled only after the transaction has ended, and it is
                    // skipped when the subscriber has already disposed.
                    if(!emitter.isDisposed) {
                        emitter.onComplete()
                    }
                } else {
                    Timber.d("Smart file doesnt exist")
                    if(!emitter.isDisposed) {
                        emitter.onComplete()
                    }
                }
            }else{
                if(!emitter.isDisposed) {
                    emitter.onComplete()
                }
            }
        }
    }
}
