// The launcher: here Robolectric is the host that starts the app, so this does the host's part and
// no more. It boots the app from its manifest, attaches the stand-ins (a USB drive and a TF card on
// folders, the contacts store, the feedback server), launches the manifest's LAUNCHER activity, lets
// the main looper settle, prints the text on screen (dialogs included) and writes a PNG screenshot.
// What the app asks the system for is done as the system does it: the activities it starts are
// opened (those of other apps are only named), the ones it finishes are closed and their results
// handed to the activity that asked for them, a request made to another app comes back cancelled
// unless --pick answers the folder picker, and a permission request is answered only when --allow
// says so. Media sources play as the phone's decoder would, at one bit rate. Run by ./start (see the README).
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
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/** ./start [--drive DIR] [--tf DIR] [--tap TEXT] [--type TEXT] [--back] [--allow] [--pick] ... [--out FILE]; the actions run in order. */
fun main(args: Array<String>) {
    val actions = ArrayList<String>()
    var i = 0
    while (i < args.size) {
        when (val a = args[i++]) {
            "--drive", "--tf", "--out" -> System.setProperty("start." + a.substring(2), args[i++])
            "--tap", "--type" -> actions += a.substring(2) + ":" + args[i++]
            "--back", "--allow", "--pick" -> actions += a.substring(2)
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
        ShadowMediaPlayer.setMediaInfoProvider { source -> ShadowMediaPlayer.MediaInfo(playTime(app, source), 0) }
        // as on a phone: its shared storage has a Documents folder
        File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS).mkdirs()
        val host = AppHost(app)
        host.start()
        for (action in System.getProperty("start.actions", "").split('\u0000').filter { it.isNotEmpty() }) {
            println("${host.text()}\n> $action")
            if (action != "pick") host.comeBack()
            when {
                action.startsWith("tap:") -> host.tap(action.substring(4))
                action.startsWith("type:") -> host.type(action.substring(5))
                action == "back" -> host.back()
                action == "allow" -> host.allow()
                action == "pick" -> host.pick()
            }
        }
        println(host.text())
        val out = File(System.getProperty("start.out", "target/start/screen.png"))
        host.screenshot(out)
        println("Screenshot: $out")
    }
}

/** The bit rate at which the launcher's media decoder plays every source: 128 kbit/s. */
const val BIT_RATE = 128_000

/** The play time, in ms, of a media source (a file path or a drive document URI) at [BIT_RATE]. */
fun playTime(app: Application, source: DataSource): Int {
    val name = ReflectionHelpers.getField<String>(source, "dataSource")
    val bytes = if (name.startsWith("content:")) DocumentFile.fromSingleUri(app, Uri.parse(name))!!.length() else File(name).length()
    return (bytes * 8000 / BIT_RATE).toInt()
}

/** The host side of a running app: its activities, in the order they were opened. */
class AppHost(private val app: Application = RuntimeEnvironment.getApplication()) {
    private val stack = ArrayList<ActivityController<out Activity>>()

    /** A request for a result: the activity that made it, its request code and intent. */
    private class Request(val opener: ActivityController<out Activity>, val code: Int, val intent: Intent)

    /** The request that opened each of the app's activities that was started for a result. */
    private val requests = HashMap<ActivityController<out Activity>, Request>()

    /** The requests for a result made to other apps, not answered yet, oldest first. */
    private val outside = ArrayList<Request>()
    val top: Activity get() = stack.last().get()

    /** Starts the app as a launcher does: the manifest's MAIN/LAUNCHER activity. */
    fun start() {
        // as on a device: the phone's shared storage is listed and the app's uid names its package
        ShadowEnvironment.addExternalDir("emulated")
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, null)
    }

    private fun open(intent: Intent, request: Request?) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        println("Opened ${cls.simpleName}" + (intent.extras?.let { b -> " " + b.keySet().associateWith { b.get(it) } } ?: ""))
        val below = stack.lastOrNull()
        below?.pause()
        stack += Robolectric.buildActivity(cls, intent).setup()
        request?.let { requests[stack.last()] = it }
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
            // the same start, with its request code (-1 when no result was asked for; --allow answers a permission request)
            val code = shadowOf(top).nextStartedActivityForResult?.requestCode ?: -1
            val request = if (code >= 0 && next.action != PackageManager.ACTION_REQUEST_PERMISSIONS) Request(stack.last(), code, next) else null
            if (next.component?.packageName == app.packageName) return open(next, request)
            println("(the app asked the system for $next)")
            request?.let { outside += it }
        }
        val finished = stack.filter { it.get().isFinishing }
        if (finished.isEmpty()) return
        val wasTop = finished.contains(stack.last())
        finished.forEach { it.close() }
        stack.removeAll(finished)
        if (wasTop && stack.isNotEmpty()) stack.last().restart()
        for (f in finished) requests.remove(f)?.let { answer(it, shadowOf(f.get()).resultCode, shadowOf(f.get()).resultIntent) }
        if (wasTop && stack.isNotEmpty()) stack.last().resume()
        settle(wait)
    }

    /** Hands a result to the activity that asked for it, under its request code, if it is still open. */
    private fun answer(request: Request, code: Int, data: Intent?) {
        if (request.opener in stack) shadowOf(request.opener.get()).internalCallDispatchActivityResult(null, request.code, code, data)
    }

    /** The user comes back from the other apps that the app asked for a result: each answers RESULT_CANCELED. */
    fun comeBack() {
        if (outside.isEmpty()) return
        outside.forEach { answer(it, Activity.RESULT_CANCELED, null) }
        outside.clear()
        settle()
    }

    /** Answers the app's open folder-picker request as a user picking the attached drive would. */
    fun pick() {
        val request = outside.lastOrNull { it.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE }
            ?: throw IllegalStateException("no folder-picker request")
        outside.remove(request)
        answer(request, Activity.RESULT_OK, UsbDrive.answer(request.intent))
        settle()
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

    /** The windows on screen, bottom first: the top activity, then its dialogs, then its open popup window. */
    private fun windows(): List<View> =
        listOf(top.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing && owner(it.context) === top }
            .map { it.window!!.decorView } + listOfNotNull(shadowOf(app).latestPopupWindow
            ?.takeIf { it.isShowing && owner(it.contentView.context) === top }?.contentView?.rootView)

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
        if (!target.isEnabled) return println("(\"$what\" is disabled)")
        if (target.isFocusableInTouchMode) target.requestFocus()  // a touch focuses a text field
        target.performClick()
        settle()
    }

    /** Types [text] into the topmost window's focused text field, or its only one, in place of the text selected there. */
    fun type(text: String) {
        val fields = shown(windows().last()).filterIsInstance<EditText>()
        val field = fields.firstOrNull { it.isFocused } ?: fields.singleOrNull() ?: throw IllegalArgumentException("no text field to type into")
        val (a, b) = field.selectionStart to field.selectionEnd
        field.text.replace(minOf(a, b).coerceAtLeast(0), maxOf(a, b).coerceAtLeast(0), text)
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
