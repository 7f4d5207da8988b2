/*
 * Runs one content sync pass as an RxJava chain that a WorkManager worker can await. It
 * authenticates, finishes pending personal-file deletions and asks whether new files exist. When
 * they do, it fetches content data and S3 credentials, stores the database models, and then runs
 * the file download (followed by StorySmarts loading) in parallel with the search-terms download.
 * Progress goes to the caller's status callback as a state, a Boolean, two Int counters, a Long
 * ETA and a Float, with -1 sentinels where no item or ETA data applies.
 */
package com.velrifen.helper.sync.sync

import android.content.Context

import androidx.work.ListenableWorker

import com.velrifen.helper.dbagents.ContentCategoryDAO
import com.velrifen.helper.dbagents.ContentFileDAO
import com.velrifen.helper.dbagents.HierarchyDAO
import com.velrifen.helper.dbagents.ProductDAO
import com.velrifen.helper.models.ApplicationModel
import com.velrifen.helper.myfiles.personal.PersonalFileDeleter
import com.velrifen.helper.storysmarts.StorySmartsLoader
import com.velrifen.helper.sync.models.AmazonS3Credentials
import com.velrifen.helper.sync.models.ContentSync
import com.velrifen.helper.sync.models.SearchTermsResponse
import com.velrifen.helper.sync.sync.download.SyncFileDownloader
import com.velrifen.helper.sync.sync.error.SyncErrorBus
import com.velrifen.helper.sync.sync.modelstore.SyncModelStoreHelper
import com.velrifen.helper.sync.sync.searchterms.SearchTermsSyncHelper
import com.velrifen.helper.sync.sync.utils.SyncUtils
import com.velrifen.helper.utilities.HelperUtil
import com.velrifen.helper.utilities.S3Item

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.util.Date
import java.util.concurrent.TimeUnit

import timber.log.Timber

/**
 * The authenticate, content-data and credentials resolvers are invoked inside Single.create blocks
 * subscribed on Schedulers.io(), so they may block.
 */
open class VelriFenSync(
    private val context: Context,
    private val syncModelStoreHelper: SyncModelStoreHelper,
    private val syncFileDownloader: SyncFileDownloader,
    private val fileDeleter: PersonalFileDeleter,
    private val searchTermsSyncHelper: SearchTermsSyncHelper,
    private val contentDataResolver: () -> ContentSync,
    private val s3CredentialsResolver: () -> AmazonS3Credentials,
    private val newFilesCheckResolver: () -> Boolean,
    private val searchTermsResolver: (lastSyncTokenSeconds: Int) -> SearchTermsResponse,
    private val authenticateResolver: () -> Boolean) {


    /**
     * Nothing runs until the returned Single is subscribed. Errors from the resolvers, the success
     * check or the downloads reach the subscriber as onError, because every path that completes
     * emits ListenableWorker.Result.success().
     */
    fun startSync(statusUpdateDelegate: (VelriFenSyncState, Boolean, Int, Int, Long, Float) -> Unit):
            Single<ListenableWorker.Result> {
        Timber.d("Starting sync...")

        // Clears any previously published sync error before the new run starts.
        SyncErrorBus.publishClearError()

        // Read once, before this run can mark the fresh installation completed, so the SYNC,
        // DOWNLOADING and FAILURE updates report the state at the start of the run. Later updates
        // pass true directly.
        val isInstalled = !HelperUtil.isFreshInstallation()

        // Wraps the blocking authentication call, and the isDisposed check avoids emitting to a
        // subscriber that is already gone.
        return Single.create<Boolean> {
            val authenticate = authenticateResolver.invoke()
            if (!it.isDisposed) {
                it.onSuccess(authenticate)
            }
        }
            .flatMap { isAuthenticated ->
                if (isAuthenticated) {
                    // The new-files check runs only after the pending deletions complete, and its
                    // Boolean becomes the value tested in the next flatMap.
                    fileDeleter.removeAllPendingDeletions()
                        .toSingle { newFilesCheckResolver.invoke() }
                } else {
                    // An unauthenticated run emits false, so it takes the same branch as "no new
                    // files" and never fetches data or credentials.
                    Single.just(isAuthenticated)
                }
            }
            .subscribeOn(Schedulers.io())
            .flatMap { newFilesAvailable ->
                if (newFilesAvailable) {
                    // Filled in by the sync call and read again when the StorySmarts are loaded
                    var application: ApplicationModel? = null
                    // Emits the credentials and content data as one pair, so the download stage
                    // starts only when both are present.
                    return@flatMap Single.create<Pair<AmazonS3Credentials, ContentSync>> {
                        statusUpdateDelegate(VelriFenSyncState.SYNC, isInstalled,
                            NO_DOWNLOAD_ITEM_INFO, NO_DOWNLOAD_ITEM_INFO, NO_DOWNLOAD_ETA_AVAILABLE,
                            0f)
                        try {
                            // If either resolver throws, the exception is caught here and
                            // collapses to a pair of nulls, which the else branch reports as
                            // FAILURE.
                            Pair(contentDataResolver.invoke(), s3CredentialsResolver.invoke())
                        } catch (ex: Exception) {
                            Timber.e(ex, "Error getting creds")
                            Pair(null, null)
                        }.let { (data, amazonS3Credentials) ->
                            if (data != null && amazonS3Credentials != null) {
                                // Captured before the success check, because the StorySmarts load
                                // further down reads it.
                                application = data.data?.application
                                // If check throws its IllegalStateException inside Single.create,
                                // RxJava delivers it as onError. In that case no models are stored
                                // and no FAILURE status is sent.
                                check(data.success && data.data != null) { "Sync Data Call was not successful" }
                                syncModelStoreHelper.storeDatabaseModels(data.data)
                                // Runs only after the models are stored, so a throwing store
                                // leaves the installation marked fresh for the next run.
                                HelperUtil.setFreshInstallationCompleted()
                                SyncUtils.storeSyncCompleted(context)
                                statusUpdateDelegate(VelriFenSyncState.DOWNLOADING, isInstalled,
                                    NO_DOWNLOAD_ITEM_INFO, NO_DOWNLOAD_ITEM_INFO, NO_DOWNLOAD_ETA_AVAILABLE,
                                    0f)
                                if (!it.isDisposed) {
                                    it.onSuccess(Pair(amazonS3Credentials, data))
                                }
                            } else {
                                statusUpdateDelegate(VelriFenSyncState.FAILURE, isInstalled,
                                    NO_DOWNLOAD_ITEM_INFO, NO_DOWNLOAD_ITEM_INFO, NO_DOWNLOAD_ETA_AVAILABLE,
                                    0f)
                                if (!it.isDisposed) {
                                    it.onError(IllegalStateException("Unable to retrieve data or s3 credentials"))
                                }
                            }
                        }
                    }.subscribeOn(Schedulers.io())
                        .flatMapCompletable { (awsCredentials, data) ->
                            Completable.merge(
                                listOf(
                                    downloadFiles(awsCredentials, statusUpdateDelegate, requireNotNull(data.data?.application))
                                        .doOnComplete {
                                            // Runs after every file download has finished and the
                                            // shutdown delay in downloadFiles has elapsed, and
                                            // before StorySmarts loading starts. The merged
                                            // search-terms download may still be running at this
                                            // point.
                                            statusUpdateDelegate(VelriFenSyncState.SEARCH_SYNC, true,
                                            NO_DOWNLOAD_ITEM_INFO, NO_DOWNLOAD_ITEM_INFO, NO_DOWNLOAD_ETA_AVAILABLE,
                                            0f)
                                        }
                                        .andThen(
                                            StorySmartsLoader(context)
                                                .loadStorySmartToDatabase(application!!)
                                                .doOnSubscribe {
                                                    Timber.d("Starting Smarts Sync")
                                                }
                                                .subscribeOn(Schedulers.io())
                                        ),
                                    searchTermsSyncHelper
                                        .downloadSearchTerms(
                                            searchTermsResolver
                                        )
                                )
                            )
                        }
                        .andThen(Single.just(ListenableWorker.Result.success()))
                } else {
                    // Reached both when no new files exist and when authentication failed, and in
                    // either case the worker result is success.
                    SyncUtils.storeSyncCompleted(context)
                    return@flatMap Single.just(ListenableWorker.Result.success())
                }
            }
    }

    /**
     * Builds the download list and hands it to the downloader. Once every download completes, it
     * records the sync token and reports COMPLETED.
     */
    private fun downloadFiles(
        amazonS3Credentials: AmazonS3Credentials,
        statusUpdateDelegate: (VelriFenSyncState, Boolean, Int, Int, Long, Float) -> Unit,
        applicationModel: ApplicationModel
    ): Completable {
        // Each DAO contributes its pending items, and the StorySmarts URL, when set, adds one more
        // S3Item with -1L as its last argument. flatten, filterNotNull and sorted then produce one
        // ordered list, so S3Item's ordering decides the download order.
        val assets = listOf(ContentCategoryDAO.getDownloadableItems(context),
            ContentFileDAO.getDownloadableItems(context),
            ProductDAO.getDownloadableItems(context),
            HierarchyDAO.getDownloadableItems(context),
            listOf(
                if (applicationModel.storysmartsUrl != null) {
                    S3Item(
                        null,
                        null,
                        applicationModel.storysmartsUrl,
                        null,
                        null,
                        -1L
                    )
                } else {
                    // This null is dropped by filterNotNull below, so a missing URL adds no item.
                    null
                }
            ))
            .flatten()
            .filterNotNull()
            .sorted()

        return syncFileDownloader.downloadFiles(
            assets,
            amazonS3Credentials,
            statusUpdateDelegate)
            .doOnComplete {
                // Stores the current time in whole seconds. Because toSeconds truncates, a clock
                // reading of 5,999 ms is stored as 5.
                HelperUtil.setLastUpdatedToken(
                    TimeUnit.MILLISECONDS.toSeconds(Date().time))
                // After COMPLETED is reported, the delay below holds the completion signal back
                // DELAY_SHUTDOWN_SECONDS (2 s) before the caller's SEARCH_SYNC step runs.
                statusUpdateDelegate(VelriFenSyncState.COMPLETED, true,
                    NO_DOWNLOAD_ITEM_INFO, NO_DOWNLOAD_ITEM_INFO, NO_DOWNLOAD_ETA_AVAILABLE,
                    0f)
            }
            .delay(DELAY_SHUTDOWN_SECONDS, TimeUnit.SECONDS)
    }

    companion object {
        private const val DELAY_SHUTDOWN_SECONDS = 2L
        /**
         * Public so callers of the status delegate can recognise the "no ETA" value, -1.
         */
        const val NO_DOWNLOAD_ETA_AVAILABLE = -1L
        /**
         * Used for both Int item counters in every status call made from this class.
         */
        private const val NO_DOWNLOAD_ITEM_INFO = -1
    }
}
