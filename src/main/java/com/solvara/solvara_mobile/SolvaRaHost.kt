/*
 * Bridges the web layer to native Android features as Capacitor plugin methods: chunked
 * private-file I/O, a local search index, update checks, legacy data export and deletion, the
 * clipboard, webpage capture, the external browser and HTTP. File, search and metadata calls queue
 * on one worker thread through run, which turns results into resolves and exceptions into
 * rejections. Streams opened by readFile or writeFile stay in the shared handles map until the
 * final chunk, an error or closeFile removes them. Legacy export and deletion run on a separate
 * single-thread executor and take turns through one busy flag. Activity events reach JavaScript as
 * listener notifications.
 */
package com.solvara.solvara_mobile

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.core.graphics.Insets
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.Closeable
import java.io.DataInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.HttpUrl

/**
 * Largest chunk readFile returns per call, 196608 bytes; its Base64 form is exactly 262144
 * characters, the chunk limit writeFile accepts.
 */
private const val PART_BYTES = 192 * 1024

@CapacitorPlugin(name = "SolvaRaHost")
class SolvaRaHost : Plugin() {
    /**
     * Assumes the hosting activity is MainActivity, since the cast fails for any other activity.
     */
    private val host get() = activity as MainActivity
    private val clipboard get() = context.getSystemService(ClipboardManager::class.java)
    /**
     * Maps handle strings returned to JavaScript to streams kept open between chunk calls;
     * readFile, writeFile and closeFile touch it only on the single worker thread.
     */
    private val handles = ConcurrentHashMap<String, Closeable>()
    /**
     * One thread with an unbounded queue runs every run task in submission order, so chunks for
     * the same handle are never processed concurrently or out of order.
     */
    private val workers = object : ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>()) {
        // Close any file handles still open once the pool has stopped.
        override fun terminated() {
            // Runs after shutdownNow in handleOnDestroy has drained the pool, closing streams
            // whose callers never sent a last chunk or closeFile.
            handles.values.forEach { runCatching { it.close() } }
            handles.clear()
        }
    }
    private val files by lazy { PrivateFiles(context.filesDir) }
    private val http by lazy { NativeHttp(files) }
    private val legacyData by lazy { LegacyDataExporter(context) }
    /**
     * Kept apart from workers so a long export does not hold up queued file calls.
     */
    private val legacyWorker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Makes export and deletion mutually exclusive; set by compareAndSet when one starts and
     * cleared when it ends or never starts.
     */
    private val legacyOperationBusy = AtomicBoolean(false)
    private val legacyExportCancelled = AtomicBoolean(false)

    /**
     * Lets JavaScript handle the back button when it has a back listener; otherwise the task moves
     * to the background instead of the activity finishing.
     */
    override fun load() {
        host.onClipboardFocus = { notifyListeners("clipboardFocus", JSObject()) }
        host.onSystemBarInsetsChange = { insets -> notifyListeners("systemBarInsetsChange", systemBarInsetsJson(insets)) }
        host.onVolumeKey = { direction -> notifyListeners("volumeKey", JSObject().put("direction", direction)) }
        activity.onBackPressedDispatcher.addCallback(activity, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (hasListeners("back")) notifyListeners("back", JSObject()) else activity.moveTaskToBack(true)
            }
        })
    }

    @PluginMethod
    fun info(call: PluginCall) = host.runOnUiThread {
        val debug = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        val value = JSObject()
            .put("debug", debug)
            .put("version", appVersion())
            .put("canCheckUpdates", configuredUpdateUrl(debug) != null)
        host.systemBarInsets?.let { value.put("systemBarInsets", systemBarInsetsJson(it)) }
        call.resolve(value)
    }

    /**
     * Debug builds never get an update URL; release builds get whatever
     * AppUpdateFeed.parseConfiguredUrl makes of the string resource.
     */
    private fun configuredUpdateUrl(debug: Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0): HttpUrl? {
        if (debug) return null
        return AppUpdateFeed.parseConfiguredUrl(context.getString(R.string.solvara_update_url))
    }

    @PluginMethod
    fun fetchUpdateManifest(call: PluginCall) = run(call) {
        // A missing URL throws with this message, which run turns into an IO rejection.
        val url = checkNotNull(configuredUpdateUrl()) { "Update source is not configured" }
        AppUpdateFeed.fetch(url)
    }

    @PluginMethod
    fun setSystemBarsAppearance(call: PluginCall) {
        val light = call.getBoolean("lightBackground") ?: false
        host.runOnUiThread {
            host.syncAppearance(light, call.getString("themePreference"))
            call.resolve()
        }
    }

    @PluginMethod
    fun setVolumeKeyPaging(call: PluginCall) {
        // Only an explicit true enables paging; a missing or false value disables it.
        val enabled = call.getBoolean("enabled") == true
        host.runOnUiThread {
            host.volumeKeyPagingEnabled = enabled
            call.resolve()
        }
    }

    private fun appVersion(): String {
        // API 33 and later need the PackageInfoFlags overload; older versions use the int-flags
        // one.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        else context.packageManager.getPackageInfo(context.packageName, 0)
        return info.versionName.orEmpty()
    }

    private fun systemBarInsetsJson(insets: Insets): JSObject {
        // Turns physical pixels into density-independent units: a 63 px top inset at density 2.625
        // becomes 24.0.
        val density = host.resources.displayMetrics.density.toDouble()
        return JSObject()
            .put("top", insets.top / density)
            .put("right", insets.right / density)
            .put("bottom", insets.bottom / density)
            .put("left", insets.left / density)
    }

    /**
     * Any exception from action rejects with code IO. Because workers has one thread, slow actions
     * such as network fetches delay file calls queued behind them.
     */
    private fun run(call: PluginCall, action: () -> JSObject) {
        workers.execute {
            try {
                call.resolve(action())
            } catch (error: Exception) {
                call.reject(error.message ?: "Private file operation failed", "IO", error)
            }
        }
    }

    @PluginMethod
    fun searchIndex(call: PluginCall) = run(call) {
        // Parsing as a UUID rejects any other string before it reaches the path and yields the
        // canonical form, so the id cannot add path segments.
        val libraryId = UUID.fromString(call.getString("libraryId")).toString()
        val databasePath = files.resolve("replicas/$libraryId/search-v1.sqlite")
        JSObject().put("rows", LocalSearch.run(context, databasePath, call.getString("op")!!, call.getString("input")!!))
    }

    @PluginMethod
    fun readFile(call: PluginCall) = run(call) {
        // The first call passes a path and no handle; later calls pass the returned handle. An
        // unknown handle, or one holding a write stream, fails with Closed handle.
        val requestedHandle = call.getString("handle")
        val handle = requestedHandle ?: UUID.randomUUID().toString()
        val stream = requestedHandle?.let { handles[it] as? FileInputStream ?: error("Closed handle") }
            ?: files.input(files.resolve(call.getString("path")!!)) ?: return@run JSObject()
        try {
            // Counts bytes left from the current position. A 500000-byte file reports 500000,
            // 303392 and then 106784, and the third read takes only 106784 bytes.
            val size = stream.channel.size() - stream.channel.position()
            val count = minOf(size, PART_BYTES.toLong()).toInt()
            val bytes = ByteArray(count)
            // readFully reads exactly count bytes or throws, for example when the file shrank
            // after size was measured.
            DataInputStream(stream).readFully(bytes)
            val value = JSObject().put("size", size).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
            // A returned handle means more data remains; its absence tells the caller the stream
            // is finished and closed.
            if (size > count) { handles[handle] = stream; value.put("handle", handle) } else { handles.remove(handle); stream.close() }
            value
        } catch (error: Exception) { handles.remove(handle); stream.close(); throw error }
    }

    @PluginMethod
    fun writeFile(call: PluginCall) = run(call) {
        val requestedHandle = call.getString("handle")
        val handle = requestedHandle ?: UUID.randomUUID().toString()
        val chunk = call.getString("data")!!
        // 262144 characters is the Base64 size of one PART_BYTES chunk.
        require(chunk.length <= 256 * 1024)
        val bytes = Base64.decode(chunk, Base64.DEFAULT)
        val stream = requestedHandle?.let { handles[it] as? FileOutputStream ?: error("Closed handle") }
            ?: files.output(files.resolve(call.getString("path")!!))
        try {
            stream.write(bytes)
            // Only last set to true closes the stream; otherwise the handle is stored and returned
            // for the next chunk.
            if (call.getBoolean("last") == true) { handles.remove(handle); stream.close(); JSObject() }
            else { handles[handle] = stream; JSObject().put("handle", handle) }
        } catch (error: Exception) { handles.remove(handle); stream.close(); throw error }
    }

    @PluginMethod
    fun closeFile(call: PluginCall) = run(call) {
        // A missing or unknown handle is ignored and the call still resolves.
        call.getString("handle")?.let { handles.remove(it) }?.close()
        JSObject()
    }

    @PluginMethod
    fun rename(call: PluginCall) = run(call) {
        files.rename(files.resolve(call.getString("source")!!), files.resolve(call.getString("destination")!!))
        JSObject()
    }

    @PluginMethod
    fun remove(call: PluginCall) = run(call) {
        files.remove(files.resolve(call.getString("path")!!))
        JSObject()
    }

    @PluginMethod
    fun readdir(call: PluginCall) = run(call) {
        val entries = JSArray()
        files.children(files.resolve(call.getString("path")!!)).forEach { (file, directory) ->
            entries.put(JSObject().put("name", file.name).put("kind", if (directory) "directory" else "file"))
        }
        JSObject().put("entries", entries)
    }

    @PluginMethod
    fun size(call: PluginCall) = run(call) {
        JSObject().put("bytes", files.size(files.resolve(call.getString("path")!!)))
    }

    @PluginMethod
    fun removeTree(call: PluginCall) = run(call) {
        val path = call.getString("path")!!
        // A path with no slash, such as replicas, is rejected; replicas/x is accepted.
        require(path.contains('/'))
        files.removeTree(files.resolve(path))
        JSObject()
    }

    @PluginMethod
    fun cleanTemporaryFiles(call: PluginCall) = run(call) {
        files.cleanTemporaryFiles()
        JSObject()
    }

    @PluginMethod
    fun detectLegacyData(call: PluginCall) = run(call) {
        JSObject().put("exists", legacyData.hasLegacyData())
    }

    @PluginMethod
    fun exportLegacyData(call: PluginCall) {
        activity.runOnUiThread {
            // Checked on the UI thread; a second export or a running delete rejects this call.
            if (!legacyOperationBusy.compareAndSet(false, true)) {
                call.reject("A legacy data operation is already in progress")
                return@runOnUiThread
            }
            // Clears a cancellation left over from an earlier export or from handleOnDestroy.
            legacyExportCancelled.set(false)
            try {
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "application/zip"
                    putExtra(Intent.EXTRA_TITLE, call.getString("suggestedName") ?: "solvara-legacy-data.zip")
                }
                // The picker result arrives in handleLegacyExportDestination.
                startActivityForResult(call, intent, "handleLegacyExportDestination")
            } catch (error: Exception) {
                // The callback will not run, so the busy flag is released here.
                legacyOperationBusy.set(false)
                call.reject("Cannot open the document picker", error)
            }
        }
    }

    @ActivityCallback
    private fun handleLegacyExportDestination(call: PluginCall?, result: ActivityResult) {
        val destination = result.data?.data
        // The picker was dismissed or returned no document, which resolves as cancelled rather
        // than rejecting.
        if (result.resultCode != Activity.RESULT_OK || destination == null) {
            legacyOperationBusy.set(false)
            call?.resolve(JSObject().put("status", "cancelled"))
            return
        }
        // When the call was lost or the busy flag was already cleared, the export still starts but
        // with cancellation already requested.
        if (call == null || !legacyOperationBusy.get()) { legacyExportCancelled.set(true) }
        val window = activity.window
        // Keeps the screen on during the export; the finally block clears it on the UI thread,
        // whatever the outcome.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        legacyWorker.execute {
            try {
                val result = try {
                    legacyData.export(destination, legacyExportCancelled) { progress ->
                        notifyListeners("legacyExportProgress", progress)
                    }
                } finally {
                    activity.runOnUiThread { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
                    // Released before resolving, so JavaScript can start another legacy operation
                    // as soon as it sees the result.
                    legacyOperationBusy.set(false)
                }
                call?.resolve(result)
            } catch (error: CancellationException) {
                call?.resolve(JSObject().put("status", "cancelled"))
            } catch (error: Exception) {
                call?.reject(error.message ?: "Cannot export legacy data", "IO", error)
            }
        }
    }

    @PluginMethod
    fun cancelLegacyDataExport(call: PluginCall) {
        // Only raises the flag the exporter is given; it resolves immediately whether or not an
        // export is running.
        legacyExportCancelled.set(true)
        call.resolve()
    }

    @PluginMethod
    fun deleteLegacyData(call: PluginCall) {
        // Taken atomically on the calling thread, so this cannot race exportLegacyData.
        if (!legacyOperationBusy.compareAndSet(false, true)) return call.reject("A legacy data operation is already in progress")
        legacyWorker.execute {
            try {
                legacyData.delete()
                call.resolve(JSObject())
            } catch (error: Exception) {
                call.reject(error.message ?: "Cannot delete legacy data", "IO", error)
            } finally {
                legacyOperationBusy.set(false)
            }
        }
    }

    @PluginMethod
    fun request(call: PluginCall) = http.request(call)

    @PluginMethod
    fun abort(call: PluginCall) {
        http.abort(call.getString("id")!!)
        call.resolve()
    }

    /**
     * On API 26 and later the clip description timestamp identifies the current clip, and "empty"
     * stands for no clip; older versions return null so callers fall back to a text hash.
     */
    private fun clipboardStamp(): String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        clipboard.primaryClipDescription?.timestamp?.toString() ?: "empty"
    } else null

    /**
     * Yields a SHA-256 digest in Base64 so a clip can be compared without using its text as the
     * token.
     */
    private fun textFingerprint(text: String): String = Base64.encodeToString(
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)),
        Base64.NO_WRAP
    )

    @PluginMethod
    fun readClipboard(call: PluginCall) = host.runOnUiThread {
        // Resolves with nothing while the window lacks focus, since Android permits clipboard
        // reads only to the focused app.
        if (!host.hasWindowFocus()) return@runOnUiThread call.resolve()
        val stamp = clipboardStamp()
        // Matching stamps skip reading the clip contents altogether.
        if (stamp != null && stamp == call.getString("previous")) return@runOnUiThread call.resolve()
        val item = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
        // Falls back to the item's URI, then to an empty string.
        val text = item?.text?.toString() ?: item?.uri?.toString().orEmpty()
        val token = stamp ?: textFingerprint(text)
        // On older APIs this compares text fingerprints; unchanged content resolves with nothing.
        if (token == call.getString("previous")) return@runOnUiThread call.resolve()
        call.resolve(JSObject().put("token", token).put("text", text))
    }

    @PluginMethod
    fun copyText(call: PluginCall) = host.runOnUiThread {
        val text = call.getString("text").orEmpty()
        clipboard.setPrimaryClip(ClipData.newPlainText("SolvaRa", text))
        // Returning the token lets the caller pass it as previous, so readClipboard does not
        // report this copy back.
        call.resolve(JSObject().put("token", clipboardStamp() ?: textFingerprint(text)))
    }

    @PluginMethod
    fun fetchUrlMetadata(call: PluginCall) = run(call) {
        JSObject().put("title", WebpageMetadata.fetch(call.getString("url").orEmpty()))
    }

    @PluginMethod
    fun captureWebpage(call: PluginCall) {
        val url = call.getString("url")
        if (!WebpageCaptureActivity.allowed(url)) return call.reject("Invalid URL")
        // Colors and labels travel to the capture activity as JSON strings.
        startActivityForResult(call, Intent(activity, WebpageCaptureActivity::class.java)
            .putExtra("url", url)
            .putExtra("dark", call.getBoolean("dark") == true)
            .putExtra("colors", call.getObject("colors")?.toString())
            .putExtra("labels", call.getObject("labels")?.toString()), "finishCapture")
    }

    @ActivityCallback
    private fun finishCapture(call: PluginCall?, result: ActivityResult) {
        // RESULT_FIRST_USER means the capture failed. The updateWebView extra chooses which
        // caller-supplied label becomes the message.
        if (result.resultCode == Activity.RESULT_FIRST_USER) {
            // True only when result data exists and carries updateWebView set to true.
            val updateWebView = result.data?.takeIf { it.getBooleanExtra("updateWebView", false) } != null
            val key = if (updateWebView) "updateWebView" else "captureError"
            // Uses the caller's label for the chosen key and falls back to a fixed message.
            call?.reject(call.getObject("labels")?.optString(key, null) ?: "Cannot create archive")
            return
        }
        val data = result.data
        // Cancellation or missing data resolves with nothing; the Unit fallback covers a null
        // call.
        if (result.resultCode != Activity.RESULT_OK || data == null) return call?.resolve() ?: Unit
        call?.resolve(JSObject()
            .put("path", data.getStringExtra("path"))
            .put("url", data.getStringExtra("url"))
            .put("title", data.getStringExtra("title").orEmpty()))
    }

    @PluginMethod
    fun openExternal(call: PluginCall) {
        try {
            val url = Uri.parse(call.getString("url"))
            // Only http or https with a non-empty host passes; anything else throws and is
            // rejected below.
            require(url.scheme in setOf("https", "http") && !url.host.isNullOrEmpty())
            activity.startActivity(Intent(Intent.ACTION_VIEW, url).apply { addCategory(Intent.CATEGORY_BROWSABLE) })
            call.resolve()
        } catch (error: Exception) {
            call.reject("Cannot open browser", error)
        }
    }

    @PluginMethod
    fun minimize(call: PluginCall) = activity.runOnUiThread { activity.moveTaskToBack(true); call.resolve() }

    /**
     * Resume and pause are both reported as activeChange, with active true or false.
     */
    override fun handleOnResume() = notifyListeners("activeChange", JSObject().put("active", true))

    override fun handleOnPause() = notifyListeners("activeChange", JSObject().put("active", false))

    /**
     * Teardown disables volume paging, cancels any export, stops the legacy executor from taking
     * new work, closes HTTP, then interrupts the file worker so its terminated hook closes
     * leftover handles.
     */
    override fun handleOnDestroy() {
        host.volumeKeyPagingEnabled = false
        host.onVolumeKey = null
        legacyExportCancelled.set(true)
        legacyWorker.shutdown()
        http.close()
        workers.shutdownNow()
    }
}
