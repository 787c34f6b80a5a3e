/*
 * Robolectric tests that drive the app from its launcher through AppHost, which starts it, taps
 * views, goes back and reports the activity in front. host.tap is given visible text in some calls
 * and view id names such as index_usb in others. Drives are folders from the TemporaryFolder rule
 * attached as USB volumes before the host starts, so the first volume read finds them.
 * SAFHelper.usbList and StorageHelper.TFCARD are static and outlive a test, so tearDown resets
 * them. The stored "showedProtocol" flag decides whether the consent screen or the Home tab comes
 * first.
 */
package com.ixrevia.hibackup.UI

import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.activity.HSWebViewActivity
import com.ixrevia.hibackup.activity.HSWelcomeActivity
import com.ixrevia.hibackup.host.AppHost
import com.ixrevia.hibackup.host.TfCard
import com.ixrevia.hibackup.host.TfCardStorageManager
import com.ixrevia.hibackup.host.UsbDrive
import com.ixrevia.hibackup.localfile.LocalAndTFActivity
import com.ixrevia.hibackup.localfile.LocalFileActivity
import com.ixrevia.hibackup.localfile.idleUntil
import com.ixrevia.hibackup.localfile.phoneFile
import com.ixrevia.hibackup.localfile.shown
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.utils.SP
import com.ixrevia.hibackup.utils.StorageHelper
import com.ixrevia.hibackup.utils.ToolUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Gives each test new, empty folders to serve as drive and card roots, deleted after the test.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * A getter, so each use reads the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance of the class for every test method, so each test gets its own
     * host.
     */
    private val host = AppHost()

    @After
    fun tearDown() {
        // Closed first, so the screens are gone before the static lists they read are cleared.
        host.close()
        // Cleared because the partitions listed by one test would otherwise still be listed when
        // the next test starts.
        SAFHelper.usbList.clear()
        StorageHelper.TFCARD = ""
    }

    /**
     * Searches only the activity now in front, so call it after the screen under test has opened.
     */
    private fun textView(id: Int) = host.top.findViewById<TextView>(id)

    @Test
    fun launcherShowsConsentThenAgreeOpensHomeWithTheDrivesSpace() {
        // Attached before start so the Home screen lists the drive on its first read.
        UsbDrive.attach(app, tmp.newFolder("drive"))
        host.start()
        assertTrue(host.top is HSWelcomeActivity)
        assertTrue(host.text().contains(app.getString(R.string.protocol_and_policy)))

        // Agreeing both stores the flag checked next and replaces the welcome screen with
        // MainActivity.
        host.tap(app.getString(R.string.agree))
        assertTrue(SP.get("showedProtocol", false))
        val main = host.top as MainActivity
        // single fails unless exactly one fragment is visible, and that one must be the Home tab.
        assertTrue(main.supportFragmentManager.fragments.single { it.isVisible } is MainFragment)
        // One attached folder gives exactly one partition.
        val part = SAFHelper.usbList.single()
        assertEquals(part.disPlayName, textView(R.id.usb_name).text)
        // The expected text is built with the same formatter the screen uses, so this checks the
        // used/total layout and order rather than the size formatting.
        val size = { b: Long -> ToolUtils.formatSize(app, b.toFloat()) }
        assertEquals(size(part.usedSpace) + "/" + size(part.totalSpace), textView(R.id.tv_usb_space).text)
    }

    @Test
    fun aUsbTabTapKeepsTheRereadOfAPartitionStillBeingChecked() {
        UsbDrive.attach(app, tmp.newFolder("drive"))
        val storage = app.getSystemService(StorageManager::class.java)
        // A function, so the same second volume can be built once as checking and once as mounted.
        fun second(state: String) = StorageVolumeBuilder("public:8,9", tmp.root, "USB drive 2", Process.myUserHandle(), state)
            .setIsRemovable(true).setFsUuid("2222-BBBB").build()
        // The second partition starts in MEDIA_CHECKING, as while the system still checks it.
        shadowOf(storage).addStorageVolume(second(Environment.MEDIA_CHECKING))
        SP.set("showedProtocol", true)
        host.start()
        // the partition is mounted while the app reads the volumes again every 2 s, and the USB tab is tapped
        val others = storage.storageVolumes.filter { it.uuid != "2222-BBBB" }
        // Clearing the shadow's list drops the attached drive too, so every other volume is added
        // back beside the mounted copy.
        shadowOf(storage).resetStorageVolumeList()
        (others + second(Environment.MEDIA_MOUNTED)).forEach { shadowOf(storage).addStorageVolume(it) }
        // Tapped by id name while the new volume list is in place.
        host.tap("index_usb")
        // others.single() also checks that the attached drive is the only other volume; the drive
        // comes first and the newly mounted partition second.
        assertEquals(listOf(others.single().uuid, "2222-BBBB"), SAFHelper.usbList.map { it.uuid })
        // With two partitions the label shows the generic usb_space text; with one it shows that
        // partition's name, as the first test checks.
        assertEquals(app.getString(R.string.usb_space), textView(R.id.usb_name).text)
    }

    /** Consent given on an earlier start: the launcher goes straight to the Home tab, the OTG tip over it. */
    private fun home(): MainActivity {
        SP.set("showedProtocol", true)
        host.start()
        assertTrue(host.text().contains(app.getString(R.string.otg_tips)))
        // Confirming closes the OTG tip, so the next taps reach MainActivity.
        host.tap(app.getString(R.string.confirm))
        return host.top as MainActivity
    }

    @Test
    fun drawerShowsTheCacheSizeAndClearCacheEmptiesGlidesFolder() {
        Glide.tearDown() // the Glide of an earlier test would clear that test's folder
        val main = home()
        // !! because Glide returns null when it has no cache dir.
        val cache = Glide.getPhotoCacheDir(main)!!
        // Written before the drawer opens, because the drawer reads the size as it opens: 2048
        // bytes / 1024 = 2.0 KB.
        File(cache, "a.0").writeBytes(ByteArray(2048))
        host.tap("iv_more")
        assertEquals("2.0KB", textView(R.id.tv_cache).text)

        host.tap(app.getString(R.string.drawer_clear_cache))
        // Confirms the dialog that the clear-cache entry opens.
        host.tap(app.getString(R.string.confirm))
        // The size label hides right away, before the files are gone.
        assertEquals(View.GONE, textView(R.id.tv_cache).visibility)
        // The files are deleted asynchronously, so the test polls the real clock every 20 ms for
        // up to 5 s.
        val end = System.currentTimeMillis() + 5000
        while (cache.list()!!.isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        // An empty folder formats as 0.0B.
        assertEquals("0.0B", ToolUtils.getCacheSize(main, cache))
    }

    @Test
    fun aboutOpensTheTermsPage() {
        home()
        host.tap("iv_more")
        // Path: drawer, then About, then the user terms entry.
        host.tap(app.getString(R.string.about_us))
        host.tap(app.getString(R.string.user_protocol))
        val web = host.top as HSWebViewActivity
        // The terms address reaches the web screen as the "url" extra.
        assertEquals("https://cloud.example/web/terms.html", web.intent.getStringExtra("url"))
        assertEquals(app.getString(R.string.user_protocol), textView(R.id.tv_top_title).text)

        // the page loads, its icon is not found: the page shows
        val content = web.findViewById<ViewGroup>(R.id.linear_content)
        // The WebView is the first child of linear_content, put there at runtime by the activity.
        val view = content.getChildAt(0) as WebView
        // Robolectric's WebView loads nothing, so the test calls the client that the activity set,
        // in the order a real load would.
        val client = shadowOf(view).webViewClient
        client.onPageStarted(view, web.intent.getStringExtra("url"), null)
        // A request for the page's icon: not for the main frame, not a redirect, no gesture.
        val icon = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://cloud.example/favicon.ico")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A 404 for that icon arrives between start and finish.
        client.onReceivedHttpError(view, icon, WebResourceResponse("image/png", null, 404, "Not Found", null, null))
        client.onPageFinished(view, web.intent.getStringExtra("url"))
        // An HTTP error on a sub-resource does not hide the page.
        assertEquals(View.VISIBLE, content.visibility)
    }

    @Test
    @Config(shadows = [TfCardStorageManager::class])
    fun phoneCardWithATfCardBrowsesTheCardOrThePhone() {
        val drive = UsbDrive.attach(app, tmp.newFolder("drive"))
        // TfCard.insert returns the card, and the file goes into the card's directory.
        File(TfCard.insert(app, tmp.newFolder("tf")).directory, "card.txt").writeText("x")
        phoneFile("phone.txt")
        SP.set("showedProtocol", true)
        host.start()
        // the card is no USB partition
        assertEquals(listOf(drive.volume.uuid), SAFHelper.usbList.map { it.uuid })
        // The phone entry opens a chooser between card and phone storage.
        host.tap("ll_phone")
        assertTrue(host.top is LocalAndTFActivity)
        // Each triple: the entry tapped, the "disk" extra that the file browser expects, and the
        // only file that it should list.
        for ((entry, disk, file) in listOf(Triple("tf", "tf", "card.txt"), Triple("phone", "local", "phone.txt"))) {
            host.tap(entry)
            val browser = host.top as LocalFileActivity
            assertEquals(disk, browser.intent.getStringExtra("disk"))
            // The listing loads asynchronously, so the test waits until the rows show exactly that
            // one name.
            idleUntil { shown(browser.findViewById(R.id.recyclerView)) == listOf(file) }
            // Back returns to the chooser for the next entry.
            host.back()
        }
    }
}
