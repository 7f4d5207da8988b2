/*
 * Fetches trending counts from the API and writes them to the content database in one batch. A
 * failed call or an unsuccessful response leaves the database untouched. Otherwise the user and
 * app trend lists are merged by id into one update per id.
 */
package com.velrifen.helper.trends

import com.velrifen.helper.dbagents.contentfile.ContentFileDatabaseActions
import com.velrifen.helper.trends.models.TrendResponse
import com.velrifen.helper.utilities.HelperUtil
import com.velrifen.helper.utilities.VelriFenRetrofitService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TrendUpdater(private val api: VelriFenRetrofitService) {

    suspend fun updateTrends() = withContext(Dispatchers.IO) {
        // 1. Fetch trend response, null on failure
        val response: TrendResponse? = runCatching {
            api.getTrendingItems()
        }.getOrNull()

        if (response==null || !response.success)
            return@withContext

        // 2. Trend lists indexed by id
        val userMap = response.data.userTrendItems.trendItems.associateBy { it.id }
        // Example: the user list has id a with count "5", and the app list has a with "x" and b
        // with "3". The updates become (a, 5, null) and (b, null, 3), because counts that do not
        // parse become null.
        val appMap  = response.data.appTrendItems.trendItems.associateBy  { it.id }

        // 3. Iterate all ids once (union of keys)
        val updates = (userMap.map { it.value.id } + appMap.map { it.value.id })
            .distinct()
            .map { id ->
                TrendingCountDbUpdate(
                    id,
                    userMap[id]?.count?.toIntOrNull(),
                    appMap[id]?.count?.toIntOrNull(),
                )
            }

        // 4. Persist trending counts
        ContentFileDatabaseActions
            .getInstance(HelperUtil.appContext)
            .getTrendActions()
            .updateTrendingCountForContent(updates)
    }
}
