package com.velrifen.helper.auth

import com.google.gson.JsonObject
import com.velrifen.helper.models.User
import com.velrifen.helper.utilities.SSHttpHelper
import retrofit2.Response
import java.io.IOException

object SimpleAuthHelper {

    /**
     * Asks the CMS whether the signed-in account is still active. Null when no user is stored or
     * the request does not go through.
     */
    suspend fun authenticateUser(): Response<JsonObject>? {
        if (!User.currentUserExists()) return null
        return try {
            SSHttpHelper.getInstance().retrofitService.checkAuth()
        } catch (e: IOException) {
            null
        }
    }
}
