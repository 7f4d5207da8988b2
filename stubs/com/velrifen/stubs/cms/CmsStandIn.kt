/*
 * Stand-in for the VelriFen CMS (the app's content server), used by tests and the start runner: a
 * small HTTP server on 127.0.0.1 answering the app's calls from the data file cms-data.json beside
 * it (users, the content sync, S3 keys, search terms, file views and the S3 objects to seed).
 * Routes: POST login (an OIDC id_token in, the user out), GET api/auth/providers, and for a known
 * X-User-Id: GET api/auth, api/sync, api/s3/credentials, api/files/new?since=,
 * api/search-terms?offset=&since=, api/trends.
 * The app reaches it through its "cms_endpoint" setting; the sign-in provider it lists points at
 * the identity-provider stand-in URL given here.
 */
package com.velrifen.stubs.cms

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.velrifen.stubs.s3.S3StandIn
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

class CmsStandIn(idpUrl: String, private val data: JsonObject = loadData()) {

    private val gson = Gson()
    private val executor = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val content = gson.fromJson(data["content"].toString().replace("{idp}", idpUrl.trimEnd('/') + "/"),
            JsonObject::class.java)

    /** Routes answered with HTTP 500, e.g. "api/sync". */
    val failingRoutes: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Search terms per page. */
    var pageSize = 3

    /** The sign-in providers the CMS lists (api/auth/providers and the content sync). */
    val authProviders: JsonArray = content["auth_providers"].asJsonArray

    /** Each request received: route and body. */
    val received = ConcurrentLinkedQueue<Pair<String, String>>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): CmsStandIn {
        server.executor = executor
        server.createContext("/") { exchange ->
            try {
                val (code, body) = handle(exchange)
                val bytes = body.toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            } finally {
                exchange.close()
            }
        }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdown()
    }

    fun deactivate(userId: String) = users().first { it["id"].asString == userId }.addProperty("deactivated", true)

    /** Puts the data file's objects ("bucket/key": text or {"base64"}) into the S3 stand-in. */
    fun seed(s3: S3StandIn) = data["objects"].asJsonObject.entrySet().forEach { (path, value) ->
        s3.objects[path] = if (value.isJsonObject) Base64.getDecoder().decode(value.asJsonObject["base64"].asString)
        else value.asString.toByteArray()
    }

    private fun handle(exchange: HttpExchange): Pair<Int, JsonElement> {
        val route = exchange.requestURI.path.trim('/')
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = String(exchange.requestBody.readBytes())
        received.add(route to body)
        if (route in failingRoutes) return 500 to message(false, "stand-in failure")
        if (route == "login" && exchange.requestMethod == "POST") return login(gson.fromJson(body, JsonObject::class.java))
        if (route == "api/auth/providers") return 200 to success(JsonObject().apply { add("auth_providers", authProviders) })
        val user = users().firstOrNull { it["id"].asString == exchange.requestHeaders.getFirst("X-User-Id") }
                ?: return 401 to message(false, "unknown user")
        val deactivated = user["deactivated"]?.asBoolean == true
        if (route == "api/auth") return 200 to message(true, if (deactivated) "account deactivated" else "active")
        if (deactivated) return 403 to message(false, "account deactivated")
        val since = query["since"]?.toLongOrNull() ?: 0
        val changedFiles = content["files"].asJsonArray.map { it.asJsonObject }
                .filter { it["updated_at"].asLong > since }.map { it["id"].asString }
        return when (route) {
            "api/sync" -> 200 to success(content)
            "api/s3/credentials" -> 200 to data["s3_credentials"]
            "api/files/new" -> 200 to success(JsonObject().apply { addProperty("new_files", changedFiles.isNotEmpty()) })
            "api/search-terms" -> {
                val terms = data["search_terms"].asJsonArray.filter { it.asJsonObject["content_file_id"].asString in changedFiles }
                val offset = query["offset"]?.toIntOrNull() ?: 0
                val page = terms.drop(offset).take(pageSize)
                200 to success(JsonObject().apply {
                    add("content_file_search_terms", JsonArray().apply { page.forEach { add(it) } })
                    addProperty("has_more_data", offset + page.size < terms.size)
                })
            }
            "api/trends" -> {
                val views = data["views"].asJsonObject
                val appCounts = HashMap<String, Int>()
                views.entrySet().forEach { (_, counts) ->
                    counts.asJsonObject.entrySet().forEach { (id, n) -> appCounts.merge(id, n.asInt, Int::plus) }
                }
                val userCounts = views[user["id"].asString]?.asJsonObject?.entrySet()?.associate { it.key to it.value.asInt }
                200 to success(JsonObject().apply {
                    add("userTrendItems", trendItems(userCounts ?: emptyMap()))
                    add("appTrendItems", trendItems(appCounts))
                })
            }
            else -> 404 to message(false, "no route $route")
        }
    }

    /** Checks the id_token's expiry and finds the user by its email claim. */
    private fun login(body: JsonObject?): Pair<Int, JsonElement> {
        val claims = try {
            val token = body!!["id_token"].asString
            gson.fromJson(String(Base64.getUrlDecoder().decode(token.split('.')[1])), JsonObject::class.java)
        } catch (e: Exception) {
            return 401 to message(false, "invalid id_token")
        }
        if ((claims["exp"]?.asLong ?: 0) <= System.currentTimeMillis() / 1000) return 401 to message(false, "Token expired")
        val user = users().firstOrNull { it["email"].asString == claims["email"]?.asString }
                ?: return 401 to message(false, "unknown user")
        if (user["deactivated"]?.asBoolean == true) return 403 to message(false, "account deactivated")
        return 200 to user
    }

    private fun users() = data["users"].asJsonArray.map { it.asJsonObject }

    private fun trendItems(counts: Map<String, Int>) = JsonObject().apply {
        add("trendItems", JsonArray().apply {
            counts.entries.sortedByDescending { it.value }.forEach { (id, n) ->
                add(JsonObject().apply { addProperty("id", id); addProperty("count", n.toString()) })
            }
        })
    }

    private fun success(data: JsonElement) = JsonObject().apply { addProperty("success", true); add("data", data) }

    private fun message(success: Boolean, text: String) =
            JsonObject().apply { addProperty("success", success); addProperty("message", text) }

    companion object {
        private const val DATA_FILE = "stubs/com/velrifen/stubs/cms/cms-data.json"

        /** The data file from the class path, else from the project folder. */
        fun loadData(): JsonObject = (CmsStandIn::class.java.getResourceAsStream("cms-data.json")
                ?: File(DATA_FILE).inputStream()).reader().use { Gson().fromJson(it, JsonObject::class.java) }
    }
}
