package com.ixrevia.hibackup.feedback

import android.os.Looper
import com.ixrevia.hibackup.feedback.bean.HSFeedbackBean
import com.ixrevia.hibackup.host.FeedbackServer
import io.reactivex.Observable
import io.reactivex.observers.TestObserver
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class HSFeedbackManagerTest {
    private lateinit var server: FeedbackServer

    @Before
    fun setUp() {
        server = FeedbackServer.start()
        HSFeedbackManager.serverUrl = server.url
    }

    @After
    fun tearDown() = server.close()

    // answers come on the main looper, which the test thread runs
    private fun <T> await(observable: Observable<T>): TestObserver<T> {
        val observer = observable.test()
        val end = System.currentTimeMillis() + 10_000
        while (observer.valueCount() == 0 && observer.errorCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return observer
    }

    @Test
    fun uploadsTheZipThenSendsTheFeedbackWithItsUrl() {
        val zip = File.createTempFile("feedback", ".zip")
        zip.writeBytes(byteArrayOf(80, 75, 3, 4, 0, -1, 13, 10, 45, 45))
        val bean = HSFeedbackBean()
        bean.errorMsg = "backup stops at 50%"
        bean.file = zip

        val upload = await(HSFeedbackManager().submitFeedbackFile(bean, "5")).assertNoErrors().values().single()
        assertEquals(200, upload.code)
        val stored = server.files.single()
        assertEquals(stored.fileUrl, upload.data.fileUrl)
        assertArrayEquals(zip.readBytes(), stored.bytes)
        assertEquals("5", stored.type)

        bean.fileUrl = upload.data.fileUrl
        bean.msgType = 119
        val answer = await(HSFeedbackManager().submitFeedback(bean)).assertNoErrors().values().single()
        assertEquals(200, answer.code)
        val message = server.messages.single()
        assertEquals(stored.fileUrl, message["fileUrl"].asString)
        assertEquals(119, message["msgType"].asInt)
        assertEquals("backup stops at 50%", message["errorMsg"].asString)
    }

    @Test
    fun failsWhenTheServerIsDown() {
        server.close()
        await(HSFeedbackManager().submitFeedback(HSFeedbackBean())).assertError(IOException::class.java)
    }
}
