/*
 * Fetches an update manifest over HTTPS and returns its version and artifact URL as a JSObject.
 * parseConfiguredUrl checks a configured string and turns it into the feed URL, which fetch then
 * requests with a shared client that sends no cookies and never follows redirects on its own.
 * fetch follows up to three redirects by hand, limits the body size, and accepts only a manifest
 * whose fields pass strict checks, throwing otherwise.
 */
package com.solvara.solvara_mobile

import com.getcapacitor.JSObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

private const val MAX_MANIFEST_BYTES = 64 * 1024

object AppUpdateFeed {
    /**
     * Redirects are off so fetch can check each hop itself, and the 20-second call timeout bounds
     * the whole request.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(CookieJar.NO_COOKIES)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * Matches exactly four digits, a dot, two digits, a dot and four digits, with nothing before
     * or after.
     */
    private val versionPattern = Regex("^\\d{4}\\.\\d{2}\\.\\d{4}$")

    fun parseConfiguredUrl(raw: String): HttpUrl? {
        val value = raw.trim()
        if (value.isEmpty()) return null
        val url = value.toHttpUrlOrNull() ?: return null
        return url.takeIf { parsed ->
            parsed.scheme == "https" &&
                parsed.username.isEmpty() &&
                parsed.password.isEmpty() &&
                parsed.encodedQuery == null &&
                parsed.fragment == null
        }
    }

    fun fetch(feedUrl: HttpUrl): JSObject {
        var url = feedUrl
        // Four passes allow three redirects, and a redirect on the last pass falls through to the
        // throw below.
        for (redirectAttempt in 0..3) {
            val request = Request.Builder()
                .url(url)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .header("Accept", "application/json")
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isRedirect) {
                    val location = response.header("Location") ?: throw IOException("Missing redirect location")
                    // Relative locations resolve against the current hop, and each hop must stay
                    // https on the feed's host and port without credentials.
                    url = url.resolve(location) ?: throw IOException("Missing redirect location")
                    if (
                        url.scheme != "https" ||
                        url.host != feedUrl.host ||
                        url.port != feedUrl.port ||
                        url.username.isNotEmpty() ||
                        url.password.isNotEmpty()
                    ) {
                        throw IOException("Disallowed update redirect")
                    }
                    // Returns only from use, which closes this response before the loop requests
                    // the new URL.
                    return@use
                }
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val body = response.body ?: throw IOException("Empty update manifest")
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
                val source = body.byteStream()
                while (true) {
                    val read = source.read(chunk)
                    if (read < 0) break
                    // A body of exactly 65536 bytes passes, and checking before writing keeps the
                    // buffer within the limit.
                    if (buffer.size() + read > MAX_MANIFEST_BYTES) throw IOException("Update manifest exceeds size limit")
                    buffer.write(chunk, 0, read)
                }
                val json = JSONObject(buffer.toString(Charsets.UTF_8.name()))
                val version = json.optString("version", "").trim()
                val artifactUrl = json.optString("url", "").trim().toHttpUrlOrNull()
                // A missing field becomes an empty string and fails here.
                if (
                    !versionPattern.matches(version) ||
                    artifactUrl == null ||
                    artifactUrl.scheme != "https" ||
                    artifactUrl.host != feedUrl.host ||
                    artifactUrl.port != feedUrl.port ||
                    artifactUrl.username.isNotEmpty() ||
                    artifactUrl.password.isNotEmpty() ||
                    artifactUrl.encodedQuery != null ||
                    artifactUrl.fragment != null ||
                    !artifactUrl.encodedPath.endsWith(".apk")
                ) throw IOException("Invalid update manifest")
                return JSObject().put("version", version).put("url", artifactUrl.toString())
            }
        }
        throw IOException("Too many redirects")
    }
}
