/*
 * Stand-in for Amazon S3, used by tests and the start runner: a small HTTP server on 127.0.0.1
 * storing object bytes in memory by bucket and key, path-style (/bucket/key): PUT (plain or
 * aws-chunked body), GET (whole, or from "Range: bytes=N-"), HEAD and DELETE, with the MD5 ETag
 * that the AWS SDK checks. The app reaches it through its "s3_endpoint" setting.
 */
package com.velrifen.stubs.s3

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Keeps object bytes in memory, keyed by the request path, and serves them over HTTP. Unlike S3,
 * it checks no request signatures and needs no bucket to exist; S3 rejects unsigned requests and
 * answers NoSuchBucket.
 */
class S3StandIn {

    /** The stored objects by "bucket/key". */
    val objects = ConcurrentHashMap<String, ByteArray>()
    private val executor = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): S3StandIn {
        server.executor = executor
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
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

    private fun handle(exchange: HttpExchange) {
        val path = URLDecoder.decode(exchange.requestURI.rawPath.trimStart('/'), "UTF-8")
        val headers = exchange.responseHeaders
        headers.add("x-amz-request-id", Integer.toHexString(path.hashCode()))
        when (exchange.requestMethod) {
            "PUT" -> {
                val body = exchange.requestBody.readBytes()
                val decoded = if (exchange.requestHeaders.getFirst("x-amz-decoded-content-length") != null) {
                    decodeChunked(DataInputStream(body.inputStream()))
                } else body
                objects[path] = decoded
                headers.add("ETag", etag(decoded))
                exchange.sendResponseHeaders(200, -1)
            }
            "DELETE" -> {
                objects.remove(path)
                exchange.sendResponseHeaders(204, -1)
            }
            "GET", "HEAD" -> {
                val bytes = objects[path] ?: return error(exchange, 404, "NoSuchKey", path)
                val from = exchange.requestHeaders.getFirst("Range")
                        ?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toInt() }
                if (from != null && from >= bytes.size) return error(exchange, 416, "InvalidRange", path)
                headers.add("ETag", etag(bytes))
                headers.add("Content-Type", "application/octet-stream")
                // Unlike S3, which reports the object's write time, this value is fixed.
                headers.add("Last-Modified", "Thu, 01 Jan 2026 00:00:00 GMT")
                if (from != null) {
                    headers.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                }
                val body = bytes.copyOfRange(from ?: 0, bytes.size)
                if (exchange.requestMethod == "HEAD") {
                    headers.add("Content-Length", body.size.toString())
                    exchange.sendResponseHeaders(200, -1)
                } else {
                    send(exchange, if (from != null) 206 else 200, body)
                }
            }
            else -> send(exchange, 405, null)
        }
    }

    private fun error(exchange: HttpExchange, code: Int, error: String, path: String) {
        exchange.responseHeaders.add("Content-Type", "application/xml")
        send(exchange, code, if (exchange.requestMethod == "HEAD") null else
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>$error</Code><Key>$path</Key></Error>".toByteArray())
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray?) {
        exchange.sendResponseHeaders(code, if (body == null || body.isEmpty()) -1 else body.size.toLong())
        body?.let { exchange.responseBody.write(it) }
    }

    /**
     * aws-chunked: "<hex size>;chunk-signature=...\r\n<bytes>\r\n" until a chunk of size 0.
     */
    private fun decodeChunked(input: DataInputStream): ByteArray {
        val out = ByteArrayOutputStream()
        while (true) {
            val header = StringBuilder()
            while (!header.endsWith("\r\n")) header.append(input.read().takeIf { it >= 0 }?.toChar() ?: break)
            // Chunk signatures are dropped unchecked, whereas S3 rejects a mismatched chunk.
            val size = header.toString().substringBefore(';').trim().toIntOrNull(16) ?: 0
            if (size == 0) return out.toByteArray()
            out.write(ByteArray(size).also { input.readFully(it) })
            input.skipBytes(2)
        }
    }

    private fun etag(bytes: ByteArray) =
            "\"" + MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) } + "\""
}
