// The launcher: here Robolectric is the host that starts the app, so this does the host's part and
// no more. It boots the app from its manifest, attaches the stand-ins (a USB drive and a TF card on
// folders, the contacts store, the feedback server), launches the manifest's LAUNCHER activity, lets
// the main looper settle, prints the text on screen (dialogs included) and writes a PNG screenshot.
// What the app asks the system for is done as the system does it: the activities it starts are
// opened (those of other apps are only named), the ones it finishes are closed, and a permission
// request is answered only when --allow says so. Run by ./start (see the README).
package com.ixrevia.hibackup.host

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixrevia.hibackup.feedback.HSFeedbackManager
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/** ./start [--drive DIR] [--tf DIR] [--tap TEXT] [--back] [--allow] ... [--out FILE]; the actions run in order. */
fun main(args: Array<String>) {
    val actions = ArrayList<String>()
    var i = 0
    while (i < args.size) {
        when (val a = args[i++]) {
            "--drive", "--tf", "--out" -> System.setProperty("start." + a.substring(2), args[i++])
            "--tap" -> actions += "tap:" + args[i++]
            "--back", "--allow" -> actions += a.substring(2)
            else -> { System.err.println("unknown option $a"); exitProcess(2) }
        }
    }
    System.setProperty("start.actions", actions.joinToString("\u0000"))
    var done = false
    Runtime.getRuntime().addShutdownHook(Thread { if (!done) println("(the app ended its process)") })
    val result = JUnitCore().run(Start::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    done = true
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [TfCardStorageManager::class])
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("start.drive")?.let { println("USB drive: " + UsbDrive.attach(app, File(it).absoluteFile).folder) }
        System.getProperty("start.tf")?.let { println("TF card: " + TfCard.insert(app, File(it).absoluteFile).directory) }
        ContactsStore.attach()
        HSFeedbackManager.serverUrl = FeedbackServer.start().url
        val host = AppHost(app)
        host.start()
        for (action in System.getProperty("start.actions", "").split('\u0000').filter { it.isNotEmpty() }) {
            println("${host.text()}\n> $action")
            when {
                action.startsWith("tap:") -> host.tap(action.substring(4))
                action == "back" -> host.back()
                action == "allow" -> host.allow()
            }
        }
        println(host.text())
        val out = File(System.getProperty("start.out", "target/start/screen.png"))
        host.screenshot(out)
        println("Screenshot: $out")
    }
}

/** The host side of a running app: its activities, in the order they were opened. */
class AppHost(private val app: Application = RuntimeEnvironment.getApplication()) {
    private val stack = ArrayList<ActivityController<out Activity>>()
    val top: Activity get() = stack.last().get()

    /** Starts the app as a launcher does: the manifest's MAIN/LAUNCHER activity. */
    fun start() {
        // as on a device: the phone's shared storage is listed and the app's uid names its package
        ShadowEnvironment.addExternalDir("emulated")
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    private fun open(intent: Intent) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        println("Opened ${cls.simpleName}" + (intent.extras?.let { b -> " " + b.keySet().associateWith { b.get(it) } } ?: ""))
        val below = stack.lastOrNull()
        below?.pause()
        stack += Robolectric.buildActivity(cls, intent).setup()
        below?.stop()
        settle()
    }

    /**
     * Runs the main looper until it is idle, with the time its delayed work waits for (up to
     * [wait]), gives worker threads time to post back, then opens what the app started and closes
     * what it finished.
     */
    fun settle(wait: Duration = Duration.ofSeconds(3)) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + wait.toMillis()
        var quiet = 0
        while (quiet < 25) {
            val next = looper.nextScheduledTaskTime.toMillis()
            when {
                !looper.isIdle -> looper.idle().also { quiet = 0 }
                next != 0L && next <= end -> looper.runToNextTask().also { quiet = 0 }
                else -> Thread.sleep(20).also { quiet++ }
            }
            frame()
        }
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            if (next.component?.packageName == app.packageName) return open(next)
            println("(the app asked the system for $next)")
        }
        val finished = stack.filter { it.get().isFinishing }
        if (finished.isEmpty()) return
        val wasTop = finished.contains(stack.last())
        finished.forEach { it.close() }
        stack.removeAll(finished)
        if (wasTop && stack.isNotEmpty()) stack.last().restart().resume()
        settle(wait)
    }

    private var scratch: Canvas? = null

    /** Draws the windows that changed, as the screen does each frame: views move on as they draw (a drawer slides). */
    private fun frame() {
        if (stack.isEmpty()) return
        val screen = top.window.decorView
        if (screen.width == 0) return
        val canvas = scratch ?: Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))
        scratch = canvas
        windows().filter { it.isDirty }.forEach { it.draw(canvas) }
    }

    /** The windows on screen, bottom first: the top activity, then its dialogs. */
    private fun windows(): List<View> =
        listOf(top.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing && owner(it.context) === top }
            .map { it.window!!.decorView }

    private fun owner(c: Context): Context = if (c is ContextWrapper && c !is Activity) owner(c.baseContext) else c

    private var toasts = 0

    /** The text on screen, window by window, and a toast shown since the last look. */
    fun text(): String = (if (ShadowToast.shownToastCount() > toasts) "[toast] " + ShadowToast.getTextOfLatestToast() + "\n" else "")
        .also { toasts = ShadowToast.shownToastCount() } + windows().joinToString("\n") { root ->
        (if (root === top.window.decorView) "[${top.javaClass.simpleName}]" else "[dialog]") + shown(root)
            .mapNotNull { (it as? TextView)?.text?.takeIf(CharSequence::isNotBlank) }.joinToString("") { "\n  " + it.toString().replace('\n', ' ') }
    }

    /** The views of a window that are on screen, in drawing order. */
    private fun shown(v: View): List<View> = if (!v.isShown) emptyList() else
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Taps what a user would tap for [what] in the topmost window: a link of that text, or the view
     * showing that text (or with that id name), through the nearest clickable view.
     */
    fun tap(what: String) {
        val views = shown(windows().last())
        for (v in views) {
            val text = (v as? TextView)?.text
            if (text is Spanned) text.getSpans(0, text.length, ClickableSpan::class.java)
                .firstOrNull { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) == what }
                ?.let { it.onClick(v); return settle() }
        }
        var target: View? = views.firstOrNull { (it as? TextView)?.text?.toString() == what || idName(it) == what }
            ?: throw IllegalArgumentException("nothing to tap for \"$what\" on screen")
        while (target!!.parent is View && !target.isClickable) target = target.parent as View
        target.performClick()
        settle()
    }

    private fun idName(v: View) = if (v.id == View.NO_ID) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    /** The Back key, to the topmost window, pressed quickly: only the work already due runs after it. */
    fun back() {
        val root = windows().last()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) root.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        settle(Duration.ZERO)
    }

    /** Answers the app's last permission request as a user tapping Allow would. */
    fun allow() {
        val request = shadowOf(top).lastRequestedPermission ?: throw IllegalStateException("no permission request")
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        settle()
    }

    /** Closes the app's activities, the top one first. */
    fun close() {
        stack.reversed().forEach { it.close() }
        stack.clear()
    }

    /** Draws the screen into a PNG: the activity, then each dialog centred over a dimmed screen. */
    fun screenshot(out: File) {
        val screen = top.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (root in windows()) {
            if (root !== screen) canvas.drawColor(Color.argb(150, 0, 0, 0))
            canvas.save()
            canvas.translate((screen.width - root.width) / 2f, if (root === screen) 0f else (screen.height - root.height) / 2f)
            root.draw(canvas)
            canvas.restore()
        }
        out.absoluteFile.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
