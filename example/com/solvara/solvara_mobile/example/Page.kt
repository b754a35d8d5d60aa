package com.solvara.solvara_mobile.example

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.getcapacitor.MessageHandler
import com.solvara.solvara_mobile.MainActivity
import com.solvara.solvara_mobile.WebpageCaptureActivity
import com.solvara.solvara_mobile.stubs.StubWebView
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the web page's part: starts MainActivity with the real Capacitor bridge, posts plugin
 * calls through Capacitor's own message handler (the page's `androidBridge`), and collects what
 * Capacitor answers with `window.Capacitor.fromNative(...)`, responses and events alike.
 */
class Page : Closeable {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    private val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
    private var lastId = 0
    /** Every answer that came back, in order; [take] hands on those not yet taken. */
    private val answers = mutableListOf<JSONObject>()
    private var taken = 0

    init {
        StubWebView.scripts.clear()
        Robolectric.setupContentProvider(Documents::class.java, Documents.AUTHORITY)
        // The app's own page starts loading before the page makes any call.
        pump()
    }

    /** Posts a call as the page does; returns its callback id. */
    fun post(method: String, options: JSONObject = JSONObject()): String {
        val id = (++lastId).toString()
        handler.postMessage(JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "SolvaRaHost")
            .put("methodName", method).put("options", options).toString())
        // Plugin calls run in order on the bridge's own thread: once this runs, the call has been handled.
        val handled = CountDownLatch(1)
        activity.bridge.execute { handled.countDown() }
        handled.await(30, TimeUnit.SECONDS)
        // What the call handed to the main thread runs now, as on a device whose main thread is free.
        pump()
        return id
    }

    /** Posts a call and waits for its response. */
    fun call(method: String, options: JSONObject = JSONObject()): JSONObject {
        val id = post(method, options)
        return await { isAnswer(it, id) }
    }

    /** Runs the main looper until an answer matches, within 30 seconds. */
    fun await(seconds: Long = 30, match: (JSONObject) -> Boolean): JSONObject {
        var found: JSONObject? = null
        waitUntil(seconds) { found = answers.firstOrNull(match); found != null }
        return found!!
    }

    /** Runs the main looper until done() holds, within the given seconds. */
    fun waitUntil(seconds: Long = 30, done: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            pump()
            if (done()) return
            check(System.nanoTime() < deadline) { "No answer came back" }
            Thread.sleep(5)
        }
    }

    /** Whether the call with this callback id has had its answer. */
    fun answered(id: String) = answers.any { isAnswer(it, id) }

    /** A call's own answer; an event to a listener is saved and comes under the listener's id. */
    private fun isAnswer(answer: JSONObject, id: String) = answer.optString("callbackId") == id && !answer.optBoolean("save")

    /** Runs what is due on the main looper and collects the answers that it sent the page. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val script = StubWebView.scripts.poll() ?: break
            if (script.startsWith(PREFIX)) answers += JSONObject(script.removePrefix(PREFIX).removeSuffix(")"))
        }
    }

    /** The answers that came back since the last take. */
    fun take(): List<JSONObject> {
        pump()
        return answers.subList(taken, answers.size).toList().also { taken = answers.size }
    }

    /**
     * The system's document picker: answers the picker that the app opened with a document whose
     * bytes go to [path] (null: the person cancelled). [output] opens it when the app writes.
     */
    fun document(path: String?, output: () -> OutputStream = { FileOutputStream(path) }) {
        pump()
        val picker = shadowOf(activity).nextStartedActivityForResult ?: error("No document picker is open")
        if (path == null) return shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        val uri = Uri.parse("content://${Documents.AUTHORITY}/document/${Uri.encode(path)}")
        shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri, output)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * The person's part in the capture screen that the app opened: taps save once the page is
     * ready, and hands the screen's result back to the app. A [screenshot] path gets a PNG of the
     * screen as it was before the tap.
     */
    fun save(screenshot: String? = null) {
        pump()
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("No capture screen is open")
        val screen = Robolectric.buildActivity(WebpageCaptureActivity::class.java, request.intent).setup()
        try {
            if (!screen.get().isFinishing) {
                val save = button(screen.get().window.decorView)!!
                waitUntil { save.isEnabled }
                screenshot?.let { draw(screen.get().window.decorView, it) }
                save.performClick()
                waitUntil { screen.get().isFinishing }
            }
            shadowOf(activity).receiveResult(request.intent, shadowOf(screen.get()).resultCode, shadowOf(screen.get()).resultIntent)
        } finally {
            screen.pause().stop().destroy()
        }
    }

    private fun draw(view: View, path: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun button(view: View): Button? = view as? Button
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { button(group.getChildAt(it)) } }

    override fun close() {
        controller.close()
        pump()
    }

    private companion object {
        const val PREFIX = "window.Capacitor.fromNative("
    }
}

/** The system's documents as the picker hands them out: a document is a file of this machine. */
class Documents : ContentProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // DocumentsContract.deleteDocument
        if (method == "android:deleteDocument") extras?.getParcelable("uri", Uri::class.java)?.let { File(it.lastPathSegment!!).delete() }
        return null
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, arguments: Array<String>?, order: String?) = null
    override fun getType(uri: Uri) = "application/zip"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, arguments: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, arguments: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.solvara.example.documents"
    }
}
