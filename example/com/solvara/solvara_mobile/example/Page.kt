package com.solvara.solvara_mobile.example

import android.os.Looper
import com.getcapacitor.MessageHandler
import com.solvara.solvara_mobile.MainActivity
import com.solvara.solvara_mobile.stubs.StubWebView
import java.io.Closeable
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

    init { StubWebView.scripts.clear() }

    /** Posts a call as the page does; returns its callback id. */
    fun post(method: String, options: JSONObject = JSONObject()): String {
        val id = (++lastId).toString()
        handler.postMessage(JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "SolvaRaHost")
            .put("methodName", method).put("options", options).toString())
        // Plugin calls run in order on the bridge's own thread: once this runs, the call has been handled.
        val handled = CountDownLatch(1)
        activity.bridge.execute { handled.countDown() }
        handled.await(30, TimeUnit.SECONDS)
        return id
    }

    /** Posts a call and waits for its response. */
    fun call(method: String, options: JSONObject = JSONObject()): JSONObject {
        val id = post(method, options)
        return await { it.optString("callbackId") == id && !it.optBoolean("save") }
    }

    /** Runs the main looper until an answer matches, within 30 seconds. */
    fun await(seconds: Long = 30, match: (JSONObject) -> Boolean): JSONObject {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            pump()
            answers.firstOrNull(match)?.let { return it }
            check(System.nanoTime() < deadline) { "No answer came back" }
            Thread.sleep(5)
        }
    }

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

    override fun close() {
        controller.pause().stop().destroy()
        pump()
    }

    private companion object {
        const val PREFIX = "window.Capacitor.fromNative("
    }
}
