/*
 * Runs HTTP requests for Capacitor plugin calls on a worker pool. The request body is streamed
 * from a private file named after the request id, and the response body is written to another such
 * file. Each call resolves with only the status and the lowercased headers. Live requests are kept
 * by id so that abort and close can reach them, and a single-thread scheduler cancels any request
 * still running after two minutes.
 */
package com.solvara.solvara_mobile

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.EOFException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class NativeHttp(private val files: PrivateFiles) {

    /**
     * At most six requests run at once; later ones wait in the pool's queue.
     */
    private val workers = Executors.newFixedThreadPool(6)
    private val deadlines = ScheduledThreadPoolExecutor(1).apply {
        // Lets cancelled deadline tasks leave the queue at once instead of staying queued for
        // their full two minutes.
        removeOnCancelPolicy = true
    }
    private val active = ConcurrentHashMap<String, Request>()

    fun request(call: PluginCall) {
        // A missing or malformed id throws here on the caller's thread; a valid one becomes the
        // lowercase canonical form, so the temporary file names match the pattern in PrivateFiles.
        val id = UUID.fromString(call.getString("id")).toString()
        val request = Request()
        // Registered before the task is queued, so abort works even while the request waits for a
        // worker.
        active[id] = request

        workers.execute {
            var deadline: ScheduledFuture<*>? = null
            try {
                // Abort the whole request once it has run for two minutes.
                deadline = deadlines.schedule({
                    request.timedOut = true
                    request.cancel()
                }, 120, TimeUnit.SECONDS)
                val url = URL(call.getString("url"))
                // Only http and https URLs with no user info pass; anything else throws
                // IllegalArgumentException, which is reported as "HTTP".
                require(
                    url.protocol in setOf("http", "https") &&
                        url.userInfo == null
                )
                val connection = url.openConnection() as HttpURLConnection
                // The connection is stored before the flag check, so a cancel that arrives later
                // disconnects it, and a cancel that arrived while it was still null is caught by
                // the check.
                request.connection = connection
                if (request.cancelled) throw IOException("Aborted")
                connection.instanceFollowRedirects = false
                // A missing, zero or negative value falls back to 30 s; for example, 0 gives 30000
                // ms.
                connection.connectTimeout =
                    call.getInt("connectTimeout")?.takeIf { it > 0 }
                        ?: 30_000
                connection.readTimeout = 60_000
                connection.requestMethod = call.getString("method")!!
                connection.useCaches = false
                // Asking for identity keeps the stored body in the raw bytes the server sent.
                connection.setRequestProperty("Accept-Encoding", "identity")
                if (call.getBoolean("reload") == true)
                    connection.setRequestProperty("Cache-Control", "no-cache")

                val headers = call.getObject("headers")!!
                val keys = headers.keys()
                while (keys.hasNext()) {
                    val name = keys.next()
                    connection.setRequestProperty(
                        name,
                        headers.getString(name)
                    )
                }

                // The request body is staged in a private temporary file.
                if (call.getBoolean("hasBody") == true) {
                    // For example, ".tmp-<uuid>-in" is accepted by resolve as a temporary name; if
                    // the file is missing, input returns null and the !! throws.
                    val input = files.resolve(".tmp-$id-in")
                    connection.doOutput = true
                    // A fixed length taken from the file size streams the body without buffering
                    // it in memory.
                    connection.setFixedLengthStreamingMode(input.length())
                    files.input(input)!!.use { source ->
                        connection.outputStream.use {
                            source.copyTo(it)
                        }
                    }
                }

                val status = connection.responseCode
                val responseHeaders = JSObject()
                // The status line comes with a null name and is skipped; repeated headers are
                // joined, e.g. two Set-Cookie values become "a, b".
                connection.headerFields.forEach { (name, values) ->
                    if (name != null) {
                        responseHeaders.put(
                            name.lowercase(Locale.ROOT),
                            values.joinToString(", ")
                        )
                    }
                }
                // For status 400 or above the error stream is read and may be null; in that case
                // an empty output file is still created.
                val source = if (status >= 400) connection.errorStream
                else connection.inputStream
                source.use { stream ->
                    files.output(files.resolve(".tmp-$id-out")).use { output ->
                        stream?.copyTo(output)
                    }
                }
                // A cancel during the copy may not raise an error, so the flag is checked again to
                // avoid resolving an aborted request.
                if (request.cancelled) throw IOException("Aborted")
                call.resolve(
                    JSObject()
                        .put("status", status)
                        .put("headers", responseHeaders)
                )
            } catch (error: Exception) {
                val code = when {
                    // timedOut is tested first, so the deadline's disconnect, which usually
                    // surfaces as a SocketException, is reported as TIMEOUT rather than NETWORK.
                    request.timedOut ||
                        error is SocketTimeoutException -> "TIMEOUT"
                    error is UnknownHostException ||
                        error is SocketException ||
                        error is EOFException -> "NETWORK"
                    else -> "HTTP"
                }
                call.reject("S3 transport failed", code)
            } finally {
                // Passing false does not interrupt a deadline task that is already running.
                deadline?.cancel(false)
                request.connection?.disconnect()
                active.remove(id)
            }
        }
    }

    fun abort(id: String) {
        // Does nothing for unknown or finished ids.
        active[id]?.cancel()
    }

    fun close() {
        // Disconnecting first unblocks workers stuck in I/O; shutdownNow then interrupts the
        // threads and drops queued tasks without running them.
        active.keys.forEach(::abort)
        workers.shutdownNow()
        deadlines.shutdownNow()
    }

    /**
     * The fields are volatile because the worker, the deadline thread and abort callers all read
     * or write them.
     */
    private class Request {
        @Volatile
        var connection: HttpURLConnection? = null
        @Volatile
        var cancelled = false
        @Volatile
        var timedOut = false

        /**
         * The flag is set before disconnecting, so a worker that has not yet stored its connection
         * still sees the cancel.
         */
        fun cancel() {
            cancelled = true
            connection?.disconnect()
        }
    }
}
