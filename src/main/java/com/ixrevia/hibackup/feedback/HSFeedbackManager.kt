package com.ixrevia.hibackup.feedback

import com.google.gson.Gson
import com.ixrevia.hibackup.feedback.bean.HSFeedbackBean
import com.ixrevia.hibackup.feedback.bean.HSFeedbackResult
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Client of the feedback server. Each call posts on an io thread and answers on the main thread,
 * since FeedbackActivity updates its views and shows toasts from the answers.
 */
class HSFeedbackManager {

    /** Uploads bean.file as a multipart POST; the answer's data.fileUrl names the stored file. */
    fun submitFeedbackFile(bean: HSFeedbackBean, type: String): Observable<HSFeedbackResult> {
        val boundary = "----HSFeedback" + System.currentTimeMillis()
        return post("feedback/file", "multipart/form-data; boundary=$boundary") { out ->
            val file = bean.file ?: throw FileNotFoundException("no feedback file")
            out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n$type\r\n" +
                "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n" +
                "Content-Type: application/zip\r\n\r\n").toByteArray())
            file.inputStream().use { it.copyTo(out) }
            out.write("\r\n--$boundary--\r\n".toByteArray())
        }
    }

    /** Sends the feedback message as JSON. */
    fun submitFeedback(bean: HSFeedbackBean): Observable<HSFeedbackResult> =
        post("feedback", "application/json; charset=utf-8") { out ->
            out.write(Gson().toJson(bean).toByteArray())
        }

    private fun post(path: String, contentType: String, body: (OutputStream) -> Unit): Observable<HSFeedbackResult> =
        Observable.fromCallable {
            val conn = URL(serverUrl + path).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                conn.setChunkedStreamingMode(0)
                conn.setRequestProperty("Content-Type", contentType)
                conn.outputStream.use(body)
                val answer = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream)
                    ?: throw IOException("HTTP ${conn.responseCode}")
                answer.reader().use { Gson().fromJson(it, HSFeedbackResult::class.java) }
                    ?: throw IOException("empty answer, HTTP ${conn.responseCode}")
            } finally {
                conn.disconnect()
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    companion object {
        /** The feedback server's address, ending in "/"; tests and the start point it at their stand-in. */
        @JvmStatic
        var serverUrl = "http://localhost:8080/"
    }
}
