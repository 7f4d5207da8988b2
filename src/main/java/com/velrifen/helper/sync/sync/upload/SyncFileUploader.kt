/*
 * Uploads local files to S3 through a TransferUtility built from caller-supplied credentials, with
 * at most four transfers running at once. Each upload becomes a Single that succeeds with the item
 * and a completed flag once the transfer reaches a final state, or fails with UploadException when
 * the listener reports an error. Completed uploads are then marked finished in PersonalFileDAO on
 * a dedicated single thread, so those database writes run one at a time. Each item's errors are
 * logged, reported and swallowed, so the returned Completable completes even when some files fail.
 */
package com.velrifen.helper.sync.sync.upload

import android.content.Context
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.model.CannedAccessControlList
import com.amazonaws.services.s3.model.ObjectMetadata
import com.flurry.android.FlurryAgent
import com.velrifen.helper.myfiles.personal.PersonalFileDAO
import com.velrifen.helper.sync.models.AmazonS3Credentials
import com.velrifen.helper.utilities.D
import com.velrifen.helper.utilities.EventReporter
import com.velrifen.helper.utilities.S3UploadItem
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class SyncFileUploader(private val context: Context,
                                private val transferUtilityResolver: (AmazonS3Credentials) -> TransferUtility) {

    /**
     * One thread, so uploadFinished calls from concurrent uploads never run in parallel.
     */
    private val dbInsertThread: ExecutorService = Executors.newSingleThreadExecutor()

    fun uploadFiles(filesToUpload: List<S3UploadItem>, amazonS3Credentials: AmazonS3Credentials): Completable {
        val startTime = System.currentTimeMillis()
        var completedUploads = 0

        // A single TransferUtility is created per call and shared by every item in the list.
        val transferUtility = transferUtilityResolver.invoke(amazonS3Credentials)
        // At most MAX_UPLOAD_CONCURRENCY (4) uploads run at once.
        return Flowable.fromIterable(filesToUpload).flatMapCompletable({ item ->
            Single.create<Pair<S3UploadItem, Boolean>> { emitter ->
                val file = File(item.filePath)
                // Bucket and key come from the item's s3URL; the object gets empty metadata and a
                // private ACL.
                transferUtility.upload(item.s3URL.bucket, item.s3URL.key, file, ObjectMetadata(), CannedAccessControlList.Private, object : TransferListener {
                    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                        D.debug("on progress changed:" + bytesCurrent)
                    }

                    // Non-final states are only logged; the Single settles on the first state
                    // found in FINAL_TRANSFER_STATES.
                    override fun onStateChanged(id: Int, state: TransferState) {
                        D.debug("on state changed:"+state)
                        try {
                            if (state in FINAL_TRANSFER_STATES) {
                                if (state == TransferState.COMPLETED) {
                                    completedUploads++
                                }
                                if (!emitter.isDisposed) {
                                    when (state) {
                                        TransferState.COMPLETED -> {
                                            emitter.onSuccess(item to true)
                                        }
                                        else -> {
                                            // FAILED and CANCELED succeed with false instead of
                                            // erroring, so they skip the database update and are
                                            // not reported as sync errors.
                                            emitter.onSuccess(item to false)
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Timber.e(e, "Error while observing state changed")
                            emitter.onError(e)
                        }
                    }

                    // Wrapping in UploadException keeps the item, so doOnError can report the file
                    // name.
                    override fun onError(id: Int, ex: Exception) {
                        if (!emitter.isDisposed) {
                            emitter.onError(UploadException(item, ex))
                        }
                    }
                })
            }.subscribeOn(Schedulers.io())
                    .flatMapCompletable { uploadStatus ->
                        if (uploadStatus.second) {
                            // Only a true status reaches this branch; an exception from
                            // uploadFinished is turned into an error by Completable.create.
                            Completable.create { emitter ->
                                PersonalFileDAO.uploadFinished(context, uploadStatus.first.filePath)
                                emitter.onComplete()
                            }.subscribeOn(Schedulers.from(dbInsertThread))
                        } else {
                            Completable.complete()
                        }
                    }
                    .doOnError { e ->
                        Timber.e(e, "error occurred")
                        // After this handler, onErrorComplete turns the failure into completion,
                        // so one bad file does not cancel the other uploads in flatMapCompletable.
                        completedUploads++
                        if (e is UploadException) {
                            // Only UploadException is reported; errors from the listener's catch
                            // or from the database step are just logged.
                            EventReporter.reportFileSyncError(errorType = "FILE_FAILED_REQUEST",
                                    url = e.s3Item.s3URL.fileName, errorMessage = "Could not upload in multiple tries")
                            FlurryAgent.onError("ContentDownloadError", e.message!!, e)
                        }
                    }
                    .onErrorComplete()
        }, false, MAX_UPLOAD_CONCURRENCY).subscribeOn(Schedulers.io())
    }

    companion object {
        /**
         * COMPLETED, FAILED and CANCELED end the transfer; any of them settles the Single.
         */
        private val FINAL_TRANSFER_STATES = listOf(TransferState.FAILED, TransferState.COMPLETED, TransferState.CANCELED)
        private const val MAX_UPLOAD_CONCURRENCY = 4
    }
}
