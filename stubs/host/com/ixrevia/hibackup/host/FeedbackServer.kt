// Stand-in for the feedback server, which cannot be had here. Listens on 127.0.0.1 on a free port:
// POST feedback/file takes a multipart upload (part "file"), stores it and answers code 200 with its
// fileUrl (served back by GET files/<n>/<name>); POST feedback takes a JSON message, stores it and
// answers code 200. Start it with FeedbackServer.start() and point HSFeedbackManager.serverUrl at url.
package com.ixrevia.hibackup.host

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class FeedbackServer private constructor(private val server: HttpServer) : Closeable {
    class StoredFile(val name: String, val type: String?, val bytes: ByteArray, val fileUrl: String)

    /** The address to hand to the app, ending in "/". */
    val url = "http://127.0.0.1:${server.address.port}/"
    /** Every uploaded file, in order. */
    val files: MutableList<StoredFile> = CopyOnWriteArrayList()
    /** Every feedback message, in order. */
    val messages: MutableList<JsonObject> = CopyOnWriteArrayList()

    init {
        server.createContext("/") { ex ->
            try {
                ex.requestBody.use { body -> handle(ex, body.readBytes()) }
            } catch (e: Exception) {
                answer(ex, 400, e.toString(), null)
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    private fun handle(ex: HttpExchange, body: ByteArray) {
        val path = ex.requestURI.path
        when {
            ex.requestMethod == "POST" && path == "/feedback/file" -> {
                val boundary = BOUNDARY.find(ex.requestHeaders.getFirst("Content-Type") ?: "")?.groupValues?.get(1)
                    ?: throw IllegalArgumentException("not multipart")
                val parts = parts(body, boundary.trim('"'))
                val file = parts.firstOrNull { it.name == "file" && it.fileName != null }
                    ?: throw IllegalArgumentException("no file part")
                val fileUrl = "${url}files/${files.size}/${file.fileName}"
                files += StoredFile(file.fileName!!, parts.firstOrNull { it.name == "type" }?.text(), file.bytes, fileUrl)
                answer(ex, 200, "success", mapOf("fileUrl" to fileUrl))
            }
            ex.requestMethod == "POST" && path == "/feedback" -> {
                messages += JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject
                answer(ex, 200, "success", null)
            }
            ex.requestMethod == "GET" && path.startsWith("/files/") -> {
                val stored = files.firstOrNull { it.fileUrl == url + path.substring(1) }
                    ?: return answer(ex, 404, "no such file", null)
                ex.sendResponseHeaders(200, stored.bytes.size.toLong())
                ex.responseBody.write(stored.bytes)
            }
            else -> answer(ex, 404, "unknown path $path", null)
        }
    }

    private fun answer(ex: HttpExchange, code: Int, msg: String, data: Any?) {
        val json = Gson().toJson(mapOf("code" to code, "msg" to msg, "data" to data)).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, json.size.toLong())
        ex.responseBody.write(json)
    }

    private class Part(val name: String?, val fileName: String?, val bytes: ByteArray) {
        fun text() = String(bytes, Charsets.UTF_8)
    }

    // splits a multipart/form-data body at its boundaries
    private fun parts(body: ByteArray, boundary: String): List<Part> {
        val delimiter = "\r\n--$boundary".toByteArray()
        val all = "\r\n".toByteArray() + body
        val out = ArrayList<Part>()
        var at = indexOf(all, delimiter, 0)
        while (at >= 0) {
            val start = at + delimiter.size
            if (all.size >= start + 2 && all[start] == '-'.code.toByte() && all[start + 1] == '-'.code.toByte()) break
            val headEnd = indexOf(all, "\r\n\r\n".toByteArray(), start)
            val next = if (headEnd < 0) -1 else indexOf(all, delimiter, headEnd + 4)
            if (next < 0) throw IllegalArgumentException("truncated multipart body")
            val disposition = String(all, start, headEnd - start, Charsets.UTF_8).lines()
                .firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) } ?: ""
            out += Part(NAME.find(disposition)?.groupValues?.get(1), FILE_NAME.find(disposition)?.groupValues?.get(1),
                all.copyOfRange(headEnd + 4, next))
            at = next
        }
        return out
    }

    private fun indexOf(data: ByteArray, target: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - target.size) {
            for (j in target.indices) if (data[i + j] != target[j]) continue@outer
            return i
        }
        return -1
    }

    /** Stops the server; its port refuses connections from then on. */
    override fun close() = server.stop(0)

    companion object {
        private val BOUNDARY = Regex("boundary=([^;]+)")
        private val NAME = Regex("\\bname=\"([^\"]*)\"")
        private val FILE_NAME = Regex("\\bfilename=\"([^\"]*)\"")

        /** Starts a server on a free port of 127.0.0.1. */
        @JvmStatic
        fun start(): FeedbackServer =
            FeedbackServer(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0))
    }
}
