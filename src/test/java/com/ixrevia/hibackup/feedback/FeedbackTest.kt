/*
 * Robolectric tests of the feedback form, sent to a local FeedbackServer started for each test,
 * whose url is set on HSFeedbackManager before any screen opens. The form is opened from
 * MainActivity's feedback entry, filled with a problem row chosen by its position and some text,
 * and optionally a picture taken through LocalSelectImgActivity. Submitting uploads a zip, which
 * the server records in files, and then a message pointing to it, recorded in messages. A
 * successful send clears the form; a refused or failed one keeps it.
 */
package com.ixrevia.hibackup.feedback

import android.Manifest
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.activity.FeedbackActivity
import com.ixrevia.hibackup.activity.LocalSelectImgActivity
import com.ixrevia.hibackup.host.FeedbackServer
import com.ixrevia.hibackup.localfile.idleUntil
import com.ixrevia.hibackup.localfile.phoneFile
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.util.zip.ZipInputStream
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    /**
     * lateinit because setUp makes a new server before every test.
     */
    private lateinit var server: FeedbackServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = FeedbackServer.start()
        HSFeedbackManager.serverUrl = server.url
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Environment.isExternalStorageManager asks about the first external dir
        ShadowEnvironment.addExternalDir("emulated")
    }

    @After
    fun tearDown() = server.close()

    /** The drawer's Feedback. */
    private fun open(): ActivityController<FeedbackActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.feedback).performClick()
        return Robolectric.buildActivity(FeedbackActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    private fun FeedbackActivity.fill(problemType: Int, text: String) {
        // problemType is a child position among the laid-out rows of the problem list.
        findViewById<RecyclerView>(R.id.rvProblemList).getChildAt(problemType).performClick()
        findViewById<EditText>(R.id.etFeedBackContent).setText(text)
    }

    private fun FeedbackActivity.submit() = findViewById<View>(R.id.tv_top_right).performClick()

    @Test
    fun sendsAdviceWithAPictureAndTheErrorLog() {
        // 3000 random bytes, so the zipped copy can be compared.
        val picture = phoneFile("DCIM/shot.png").apply { writeBytes(Random.nextBytes(3000)) }
        val controller = open()
        val activity = controller.get()
        activity.fill(1, "Please add a dark theme")
        activity.findViewById<EditText>(R.id.etContactInfo).setText("ann@example.com")
        // the add cell opens the picker in its feedback mode
        activity.findViewById<RecyclerView>(R.id.rv_picture).getChildAt(0).performClick()
        val picker = Robolectric.buildActivity(LocalSelectImgActivity::class.java,
            shadowOf(activity).nextStartedActivity).setup().get()
        val grid = picker.findViewById<RecyclerView>(R.id.rv_album)
        // The picker lists the phone's images asynchronously; the one picture gives one cell.
        idleUntil { grid.childCount == 1 }
        // a volume key leaves the picker open
        picker.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertFalse(picker.isFinishing)
        grid.getChildAt(0).performClick()
        picker.findViewById<View>(R.id.tv_add_feedback_photo).performClick()
        assertTrue(picker.isFinishing)
        // Pause and resume, as on returning from the picker, before the count is read.
        controller.pause().resume()
        // One picture out of a limit of four.
        assertEquals("(1/4)", activity.findViewById<TextView>(R.id.tv_picture_count).text.toString())

        activity.submit()
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.submit_success) }
        val zip = server.files.single()
        assertEquals("5", zip.type)
        // Reads every entry of the uploaded zip into a name-to-bytes map.
        val entries = ZipInputStream(zip.bytes.inputStream()).use { z ->
            generateSequence { z.nextEntry }.associate { it.name to z.readBytes() }
        }
        assertArrayEquals(picture.readBytes(), entries["shot.png"])
        // On failure the message lists the entry names.
        assertTrue(entries.keys.toString(), entries.keys.any { it.startsWith("Feedback_") && it.endsWith(".log") })
        val message = server.messages.single()
        // The message refers to the zip through the url that its upload returned.
        assertEquals(zip.fileUrl, message["fileUrl"].asString)
        assertEquals(119, message["msgType"].asInt)
        assertEquals("Please add a dark theme", message["errorMsg"].asString)
        assertEquals("ann@example.com", message["contact"].asString)
        // Problem row 1 is sent as advice.
        assertEquals("advice", message["sysModel"].asString)
        // the form is cleared for the next one
        assertEquals("", activity.findViewById<EditText>(R.id.etFeedBackContent).text.toString())
        assertEquals("(0/4)", activity.findViewById<TextView>(R.id.tv_picture_count).text.toString())
    }

    @Test
    fun shortTextIsRefusedAndAFailedSendKeepsTheForm() {
        val activity = open().get()
        activity.fill(2, "slow")
        activity.submit()
        // A four-letter text is refused before anything is sent, and the toast shows at once.
        assertEquals(activity.getString(R.string.feedback_content_less_illegal), ShadowToast.getTextOfLatestToast())

        // With the server closed the send fails.
        server.close()
        activity.fill(2, "The list is slow")
        activity.submit()
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.network_anomaly) }
        // The failed send left no upload and no message.
        assertTrue(server.files.isEmpty() && server.messages.isEmpty())
        // The text stays for another try.
        assertEquals("The list is slow", activity.findViewById<EditText>(R.id.etFeedBackContent).text.toString())
    }
}
