package com.velrifen.helper.utilities

import com.google.gson.JsonObject
import com.velrifen.helper.sync.models.AmazonS3Credentials
import com.velrifen.helper.sync.models.ContentSync
import com.velrifen.helper.sync.models.SearchTermsResponse
import com.velrifen.helper.trends.models.TrendResponse
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The CMS API, relative to HelperUtil.getCmsEndpoint(true).
 */
interface VelriFenRetrofitService {

    @GET("trends")
    suspend fun getTrendingItems(): TrendResponse

    @POST
    fun login(@Url endpoint: String, @Body body: JsonObject): Call<JsonObject>

    /** Body {"success":true,"message":"active"|"account deactivated"}; 401 for an unknown user. */
    @GET("auth")
    suspend fun checkAuth(): Response<JsonObject>

    /** Body {"success":true,"data":{"auth_providers":[...]}}: the sign-in providers, asked before any user exists. */
    @GET("auth/providers")
    suspend fun getAuthProviders(): JsonObject

    @GET("sync")
    fun getContentSync(): Call<ContentSync>

    @GET("s3/credentials")
    fun getS3Credentials(): Call<AmazonS3Credentials>

    /** Body {"success":true,"data":{"new_files":Boolean}}: whether files changed after since (seconds). */
    @GET("files/new")
    fun checkNewFiles(@Query("since") since: Long): Call<JsonObject>

    /** Terms from offset on, of the files changed after since (seconds). */
    @GET("search-terms")
    fun getSearchTerms(@Query("offset") offset: Int, @Query("since") since: Int): Call<SearchTermsResponse>
}
