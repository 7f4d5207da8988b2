/*
 * Pages through search terms by calling a caller-supplied resolver with an offset, storing each
 * returned batch through SearchTermDAO and asking for the next page until a response reports no
 * more data. Each page is fetched and stored on the io scheduler, and a page is requested only
 * after the previous one has been stored. When the whole chain completes, the current time is
 * saved in shared preferences, and getLastSuccessfulSearchSync reads it back as seconds.
 */
package com.velrifen.helper.sync.sync.searchterms

import android.content.Context
import com.velrifen.helper.dbagents.SearchTermDAO
import com.velrifen.helper.sync.models.SearchTermsResponse
import com.velrifen.helper.utilities.AppStorageAgent
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.util.Date

class SearchTermsSyncHelper(private val context: Context) {

    /***
     * Downloads the search terms page by page and stores each batch
     * @param searchTermsResolver this is the function that is responsible
     * for getting the search terms starting at the given offset
     */
    fun downloadSearchTerms(searchTermsResolver: (offset: Int) -> SearchTermsResponse): Completable {
        // Captured when downloadSearchTerms is called rather than on subscribe, so the logged
        // duration also counts any wait before subscription.
        val startTimeMillis = Date().time
        Timber.d("Downloading Search Terms")
        return getSearchResultsRecursive(searchTermsResolver, this, 0)
                .doOnSubscribe {
                    Timber.d("Search step begun")
                }
                .doOnComplete {
                    val duration = (Date().time - startTimeMillis)
                    Timber.d("Took $duration to finish syncing search terms")
                    // Reached only after the last page is stored; an exception from the resolver
                    // or storeBatch inside Single.create becomes an error, so a failed run leaves
                    // the previous time in place.
                    storeSyncSuccessful()
                }
    }

    private fun getSearchResults(function: (Int) -> SearchTermsResponse,
                                 helper: SearchTermsSyncHelper,
                                 offset: Int
    ): Single<Pair<Boolean, Int>> {
        return Single.create<Pair<Boolean, Int>> { emitter ->
            val searchTermsResponse = function(offset)
            val data = searchTermsResponse.data
            // The batch is written before the emitter check, so it is stored even if the
            // subscriber has already disposed.
            SearchTermDAO.storeBatch(helper.context, data.contentFileSearchTerms)
            if (!emitter.isDisposed) {
                // The next offset is the current one plus the batch size, e.g. offset 200 with 100
                // terms yields (hasMoreData, 300).
                emitter.onSuccess(searchTermsResponse.data.hasMoreData to offset + data.contentFileSearchTerms.size)
            }
        }.subscribeOn(Schedulers.io())
    }

    private fun getSearchResultsRecursive(
            function: (Int) -> SearchTermsResponse,
            helper: SearchTermsSyncHelper,
            offset: Int
    ): Completable {
        // The next page's Single is built only inside flatMapCompletable, so pages run strictly
        // one after another.
        return getSearchResults(function, helper, offset).flatMapCompletable { (hasMoreData, newOffset) ->
            if (hasMoreData) {
                getSearchResultsRecursive(function, helper, newOffset)
            } else {
                Completable.complete()
            }
        }
    }

    private fun storeSyncSuccessful() {
        AppStorageAgent.getSharedPreference(context).edit().putLong(SYNC_SUCCESSFUL_TIME, Date().time).apply()
    }

    fun getLastSuccessfulSearchSync(): Int {
        // Milliseconds are divided by 1000 and truncated to Int, e.g. 1_700_000_000_123 becomes
        // 1_700_000_000; 0 means no recorded sync.
        return (AppStorageAgent.getSharedPreference(context).getLong(SYNC_SUCCESSFUL_TIME, 0) / 1000).toInt()
    }

    companion object {
        private const val SYNC_SUCCESSFUL_TIME = "search_sync_time"
    }
}
