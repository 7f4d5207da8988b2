package com.velrifen.helper.utilities

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.velrifen.helper.models.User
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

/**
 * Calls the CMS. Requests carry the live user's id and OIDC id token.
 */
class SSHttpHelper private constructor(val baseUrl: String) {

    interface SSHttpHandler {
        fun onSuccess(data: JsonObject)
        fun onFailure(reason: String)
        fun onError(error: Throwable)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    val retrofitService: VelriFenRetrofitService = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClient.Builder().addInterceptor { chain ->
                val request = chain.request().newBuilder()
                if (User.currentUserExists()) {
                    val user = User.getLiveUser()
                    request.header("X-User-Id", user.id)
                    user.authProviderOidcToken?.let { request.header("Authorization", "Bearer $it") }
                }
                chain.proceed(request.build())
            }.build())
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { mainHandler.post(it) }
            .build()
            .create(VelriFenRetrofitService::class.java)

    /**
     * Runs the call off the main thread and answers on it: onSuccess with the body of a 2xx,
     * onFailure with the error's message otherwise, onError when no answer came.
     */
    fun requestAsync(call: Call<JsonObject>, handler: SSHttpHandler) {
        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    handler.onSuccess(body)
                } else {
                    handler.onFailure(errorMessage(response))
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) = handler.onError(t)
        })
    }

    private fun errorMessage(response: Response<*>): String = try {
        Gson().fromJson(response.errorBody()?.string(), JsonObject::class.java).get("message").asString
    } catch (e: Exception) {
        "HTTP ${response.code()}"
    }

    companion object {
        private var instance: SSHttpHelper? = null

        /**
         * Rebuilt when the CMS endpoint setting changes.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): SSHttpHelper {
            val base = HelperUtil.getCmsEndpoint(true)
            return instance?.takeIf { it.baseUrl == base } ?: SSHttpHelper(base).also { instance = it }
        }
    }
}

/**
 * Runs the call on this thread and gives its body, throwing when there is none.
 */
fun <T> Call<T>.executeForBody(): T = execute().let { response ->
    response.body() ?: throw IOException("CMS call failed: HTTP ${response.code()} ${response.message()}")
}
