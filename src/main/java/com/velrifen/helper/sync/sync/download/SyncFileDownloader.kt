/*
 * Downloads a list of S3 items into the app's external files directory, at most four at a time,
 * and sets each downloaded item's flag column to FALSE in the database afterward. Each item
 * becomes a Single that wraps a TransferUtility download; its listener reports progress through
 * the caller's delegate. A completed download then runs a database update on a single-thread
 * executor. Each item's chain is retried, and if it still fails the error is logged, reported and
 * swallowed, so the returned Completable completes once every item has finished, whether or not it
 * succeeded.
 */
package com.velrifen.helper.sync.sync.download

import android.content.ContentValues
import android.content.Context

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.flurry.android.FlurryAgent
import com.velrifen.helper.dbagents.VelriFenDAO
import com.velrifen.helper.sync.models.AmazonS3Credentials
import com.velrifen.helper.sync.sync.VelriFenSyncState
import com.velrifen.helper.utilities.EventReporter
import com.velrifen.helper.utilities.HelperUtil
import com.velrifen.helper.utilities.S3Item

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import timber.log.Timber

class SyncFileDownloader(
    private val context: Context,
    private val transferUtilityResolver: (AmazonS3Credentials) -> TransferUtility
) {
    /**
     * One thread runs every flag update, so database writes from parallel downloads happen one at
     * a time.
     */
    private val dbInsertThread: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Nothing starts until the returned Completable is subscribed. The delegate receives the
     * state, the installed flag, the finished count, the total, the milliseconds left and the
     * progress fraction.
     */
    fun downloadFiles(
        filesToDownload: List<S3Item>,
        amazonS3Credentials: AmazonS3Credentials,
        statusUpdateDelegate: (VelriFenSyncState, Boolean, Int, Int, Long, Float) -> Unit
    ): Completable {

        // Shared by every item in this call. It grows when a download completes or when an item
        // fails for good, so the count can reach the total even when some items fail.
        var completedDownloads = 0
        val startTime = System.currentTimeMillis()
        // The resolver runs once per call, and all items share the resulting utility.
        val utility = transferUtilityResolver(amazonS3Credentials)

        // Passed to the delegate unchanged as its second argument.
        val isInstalled = !HelperUtil.isFreshInstallation()

        return Flowable.fromIterable(filesToDownload)
            .flatMapCompletable({ s3Download ->
                // Set once the item is counted, so a retry does not count it again.
                var counted = false
                // Bridges the callback-based transfer into a Single. A retry resubscribes here,
                // which starts the download again.
                Single.create<Pair<S3Item, Boolean>> { emitter ->
                    val file = File(
                        context.getExternalFilesDir(null)
                                .toString() + "/" + s3Download.s3URL.dir,
                        s3Download.s3URL.fileName
                    )
                    Timber.d("Saving file to $file")
                    utility.download(
                        s3Download.s3URL.bucket,
                        s3Download.s3URL.key,
                        file,
                        object : TransferListener {
                            override fun onProgressChanged(
                                id: Int,
                                bytesCurrent: Long,
                                bytesTotal: Long
                            ) {

                            }

                            override fun onStateChanged(id: Int, state: TransferState) {

                                // Progress and intermediate states are ignored; only FAILED,
                                // COMPLETED or CANCELED end the Single.
                                if (FINAL_TRANSFER_STATES.contains(state)) {
                                    try {
                                        if (state === TransferState.COMPLETED && !counted) {
                                            counted = true
                                            completedDownloads++
                                        }

                                        // With 25 of 100 counted, this gives 0.25.
                                        val progress =
                                            completedDownloads.toFloat() / filesToDownload.size

                                        // Average time per finished item times the items left. For
                                        // example, 60 of 100 done after 120000 ms gives 2000 * 40
                                        // = 80000 ms. With fewer than 50 finished, -1 is sent.
                                        val timeLeft =
                                            if (completedDownloads >= MIN_COUNT_FOR_DL_ESTIMATION) ((System.currentTimeMillis() - startTime) / completedDownloads) * (filesToDownload.size - completedDownloads) else -1L

                                        statusUpdateDelegate(
                                            VelriFenSyncState.DOWNLOADING,
                                            isInstalled,
                                            completedDownloads,
                                            filesToDownload.size,
                                            timeLeft,
                                            progress
                                        )

                                        if (!emitter.isDisposed) {
                                            if (state == TransferState.COMPLETED) {
                                                emitter.onSuccess(Pair(s3Download, true))
                                            } else {
                                                // A FAILED or CANCELED state succeeds with false
                                                // rather than erroring, so the item skips the flag
                                                // update and is not retried.
                                                emitter.onSuccess(Pair(s3Download, false))
                                                Timber.e("Failed to download S3 id: ${s3Download.entryId}")
                                            }
                                        }
                                    } catch (e: Exception) {
                                        Timber.e(e, "Error while observing state changed")
                                        emitter.onError(e)
                                    }
                                }
                            }

                            override fun onError(id: Int, ex: Exception) {
                                if (!emitter.isDisposed) {
                                    // This errors the Single, unlike a FAILED state, so the retry
                                    // below starts the download again.
                                    emitter.onError(DownloadException(s3Download, ex))
                                }
                            }
                        })
                }
                    .subscribeOn(Schedulers.io())
                    .flatMapCompletable({ (item, downloaded) ->
                        // set downloaded flag to FALSE
                        if (downloaded && item.table != null) {

                            // Sets the flag column to FALSE in the item's table, for the row whose
                            // id column matches entryId.
                            Completable.create {
                                val updates = ContentValues()
                                updates.put(s3Download.flagColumn, "FALSE")
                                VelriFenDAO.update(
                                    context,
                                    s3Download.table, updates, s3Download.COL_ID, s3Download.entryId
                                )
                                it.onComplete()
                            }.subscribeOn(Schedulers.from(dbInsertThread))
                        } else Completable.complete()

                    }).retry(REPEAT_COUNT)
                    .doOnError({ error ->
                        Timber.e(error, "error occurred")
                        // Reached only after every retry has failed. If the download completed and
                        // only the flag update failed, the item was already counted and is not
                        // counted again.
                        if (!counted) completedDownloads++
                        if (error is DownloadException) {
                            EventReporter.reportFileSyncError(
                                "FILE_FAILED_REQUEST",
                                "Could not download in multiple tries",
                                error.s3Item.s3URL.fileName
                            )
                            FlurryAgent.onError(
                                "ContentDownloadError",
                                error.message!!, error
                            )
                        }
                    }).onErrorComplete()
            }, false, MAX_DOWNLOAD_CONCURRENCY)
            .subscribeOn(Schedulers.io())

    }

    companion object {
        private val MIN_COUNT_FOR_DL_ESTIMATION = 50
        private val MAX_DOWNLOAD_CONCURRENCY = 4
        private val REPEAT_COUNT = 3L
        /**
         * States after which a transfer does not change again; each one ends the listener's
         * Single.
         */
        private val FINAL_TRANSFER_STATES = listOf(
            TransferState.FAILED,
            TransferState.COMPLETED,
            TransferState.CANCELED
        )
    }
}
