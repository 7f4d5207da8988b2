/*
 * Stand-in for the OpenID Connect identity provider the app signs in with (not the real service).
 * An HTTPS server on 127.0.0.1, free port, with a self-signed certificate made at start by the
 * JDK's keytool (clientSslContext trusts it). GET /authorize is the browser step: the person at the
 * browser (email) is signed in and it redirects to redirect_uri with a one-use code and the state.
 * POST /token exchanges that code (PKCE S256 checked) or a refresh token (rotated) for an
 * HS256-signed id_token (iss, sub, aud, email, iat, exp, nonce) and a new refresh token.
 * The CMS stand-in lists it as the app's sign-in provider (CmsStandIn(idp.url)).
 */
package com.velrifen.stubs.idp

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class IdentityProviderStandIn(val clientId: String = "storyslab-android") {

    /** The account of the person at the browser. */
    @Volatile var email = "reader@example.com"
    @Volatile var idTokenSeconds = 3600L

    private data class Grant(val email: String, val redirectUri: String, val challenge: String, val nonce: String?)

    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()
    private lateinit var server: HttpsServer
    lateinit var clientSslContext: SSLContext
        private set

    /** Base URL, ending in a slash: the CMS stand-in lists authorize and token under it. */
    val url get() = "https://127.0.0.1:${server.address.port}/"

    fun start(): IdentityProviderStandIn {
        val pass = "standin".toCharArray()
        val file = File.createTempFile("idp", ".p12").apply { delete(); deleteOnExit() }
        // The certificate is self-signed, so a client reaches this server only through
        // clientSslContext, unlike a public provider, whose certificate chains to a trusted
        // authority.
        val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
            "-alias", "idp", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
            "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path,
            "-storepass", String(pass), "-keypass", String(pass)).redirectErrorStream(true).start()
        check(keytool.waitFor() == 0) { String(keytool.inputStream.readBytes()) }
        val keys = KeyStore.getInstance("PKCS12", "SUN").apply { file.inputStream().use { load(it, pass) } }
        val trusted = KeyStore.getInstance("PKCS12", "SUN").apply { load(null, null); setCertificateEntry("idp", keys.getCertificate("idp")) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, pass) }
        val tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(trusted) }
        clientSslContext = SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, tmf.trustManagers, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/authorize") { handle(it) { authorize(it) } }
        server.createContext("/token") { handle(it) { token(it) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange, action: () -> Unit) = try {
        action()
    } finally {
        exchange.close()
    }

    /**
     * Unlike a real OpenID Connect provider, this shows no sign-in or consent page: a valid
     * request is granted at once for the account in email.
     */
    private fun authorize(exchange: HttpExchange) {
        val query = params(exchange.requestURI.rawQuery)
        val redirectUri = query["redirect_uri"]
        val challenge = query["code_challenge"]
        if (query["client_id"] != clientId || redirectUri == null) return reply(exchange, 400, error("invalid_client"))
        val result = if (query["response_type"] != "code" || challenge == null || query["code_challenge_method"] != "S256") {
            "error=invalid_request"
        } else {
            val code = newToken()
            codes[code] = Grant(email, redirectUri, challenge, query["nonce"])
            "code=$code"
        }
        exchange.responseHeaders.add("Location", "$redirectUri?$result&state=" + URLEncoder.encode(query["state"] ?: "", "UTF-8"))
        exchange.sendResponseHeaders(302, -1)
    }

    private fun token(exchange: HttpExchange) {
        val form = params(String(exchange.requestBody.readBytes()))
        val grant = when (form["grant_type"]) {
            "authorization_code" -> codes.remove(form["code"] ?: "")
                ?.takeIf { it.redirectUri == form["redirect_uri"] && it.challenge == s256(form["code_verifier"] ?: "") }
            "refresh_token" -> refreshTokens.remove(form["refresh_token"] ?: "")?.copy(nonce = null)
            else -> return reply(exchange, 400, error("unsupported_grant_type"))
        }
        if (form["client_id"] != clientId || grant == null) return reply(exchange, 400, error("invalid_grant"))

        val now = System.currentTimeMillis() / 1000
        val claims = JsonObject().apply {
            addProperty("iss", url)
            addProperty("sub", "sub-" + grant.email)
            addProperty("aud", clientId)
            addProperty("email", grant.email)
            addProperty("iat", now)
            addProperty("exp", now + idTokenSeconds)
            grant.nonce?.let { addProperty("nonce", it) }
        }
        val refreshToken = newToken()
        refreshTokens[refreshToken] = grant
        reply(exchange, 200, JsonObject().apply {
            addProperty("access_token", newToken())
            addProperty("token_type", "Bearer")
            addProperty("expires_in", idTokenSeconds)
            addProperty("id_token", jwt(claims))
            addProperty("refresh_token", refreshToken)
        })
    }

    private fun jwt(claims: JsonObject): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val body = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            encoder.encodeToString(claims.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return body + "." + encoder.encodeToString(mac.doFinal(body.toByteArray()))
    }

    private fun s256(verifier: String) = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun newToken() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) })

    private fun error(code: String) = JsonObject().apply { addProperty("error", code) }

    private fun reply(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun params(raw: String?) = (raw ?: "").split("&").filter { it.contains("=") }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }
}
