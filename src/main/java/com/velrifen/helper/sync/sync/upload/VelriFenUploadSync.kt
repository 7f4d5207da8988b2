/*
 * Runs one upload pass for a WorkManager worker: it fetches S3 credentials through the supplied
 * resolver, hands them and the file list to SyncFileUploader, and maps completion to
 * ListenableWorker.Result.success(). Once the uploader completes, the last-updated token is set in
 * seconds and the result is held back for two seconds. Failing to obtain credentials reaches the
 * caller as an error on the returned Single, not as a failure Result.
 */
package com.velrifen.helper.sync.sync.upload

import android.content.Context
import androidx.work.ListenableWorker
import com.velrifen.helper.sync.models.AmazonS3Credentials
import com.velrifen.helper.sync.sync.utils.SyncUtils
import com.velrifen.helper.utilities.HelperUtil
import com.velrifen.helper.utilities.S3UploadItem
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.util.Date
import java.util.concurrent.TimeUnit

internal open class VelriFenUploadSync(private val context: Context,
                                        private val syncFileUploader: SyncFileUploader,
                                        private val s3CredentialsResolver: () -> AmazonS3Credentials) {

    /**
     * A null result and a thrown resolver exception both end as the same IllegalStateException
     * error.
     */
    private fun fetchS3Creds(): Single<AmazonS3Credentials> {
        return Single.create<AmazonS3Credentials> { emitter ->
            val amazonS3Credentials = try {
                // A resolver exception is logged and treated as having no credentials.
                s3CredentialsResolver()
            } catch (e: Exception) {
                Timber.e(e, "Error getting creds")
                null
            }

            if (amazonS3Credentials != null) {
                if (!emitter.isDisposed) {
                    emitter.onSuccess(amazonS3Credentials)
                }
                // Returning here keeps the error path from running after a successful emission.
                return@create
            }
            if (!emitter.isDisposed) {
                emitter.onError(IllegalStateException("Unable to retrieve s3 credentials"))
            }
        }
    }

    fun startSync(filesToUpload: List<S3UploadItem>): Single<ListenableWorker.Result> {
        Timber.d("Starting upload...")
        return Single.create<Boolean> { emitter ->
            if (!emitter.isDisposed) {
                emitter.onSuccess(true)
            }
        }.subscribeOn(Schedulers.io())
                .flatMap { newFiles ->
                    if (newFiles) {
                        // If credentials fail, no upload is attempted and the error propagates out
                        // of startSync.
                        fetchS3Creds()
                                .subscribeOn(Schedulers.io())
                                .flatMapCompletable {
                                    // With a single source, merge completes exactly when that
                                    // upload Completable completes.
                                    Completable.merge(listOf(uploadFiles(filesToUpload, it).doOnComplete {

                                    }))
                                }
                                .andThen(Single.just(ListenableWorker.Result.success()))
                    } else {
                        SyncUtils.storeSyncCompleted(context)
                        Single.just(ListenableWorker.Result.success())
                    }
                }
    }

    private fun uploadFiles(filesToUpload: List<S3UploadItem>, amazonS3Credentials: AmazonS3Credentials): Completable {
        // The uploader swallows per-file errors, so the token is set even when some files failed;
        // e.g. 1_500_000_000_000 ms is stored as 1_500_000_000 seconds, and completion is then
        // delayed DELAY_SHUTDOWN_SECONDS.
        return syncFileUploader.uploadFiles(filesToUpload, amazonS3Credentials).doOnComplete {
            HelperUtil.setLastUpdatedToken(TimeUnit.MILLISECONDS.toSeconds(Date().time))
        }.delay(DELAY_SHUTDOWN_SECONDS, TimeUnit.SECONDS)
    }

    companion object {
        private const val DELAY_SHUTDOWN_SECONDS = 2L
    }
}
