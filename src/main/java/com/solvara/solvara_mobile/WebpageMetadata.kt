/*
 * Fetches a web page and returns its title text, or an empty string on any failure. fetch parses
 * the URL, follows redirects itself, reads up to 128 KiB of an HTML or XHTML body, picks a
 * charset, then decodes the first title element's HTML.
 */
package com.solvara.solvara_mobile

import android.os.SystemClock
import android.text.Html
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

object WebpageMetadata {
    /**
     * No cookies and no automatic redirects, so fetch controls each hop.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(CookieJar.NO_COOKIES)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    private val title = Regex(
        "<title\\b[^>]*>(.*?)</title\\s*>",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )
    private val charset = Regex("charset\\s*=\\s*[\"']?([^\\s\"'/>;]+)", RegexOption.IGNORE_CASE)

    fun fetch(value: String): String {
        var url = value.toHttpUrlOrNull() ?: return ""
        // One 3,500 ms budget shared by every hop.
        val deadline = SystemClock.elapsedRealtime() + 3_500
        // Redirects are followed by hand, at most six hops, all within one overall deadline.
        repeat(6) {
            client.newCall(Request.Builder().url(url).build()).run {
                val timeout = deadline - SystemClock.elapsedRealtime()
                if (timeout <= 0) return ""
                // Each call gets only the remaining time; if 1,200 ms have passed, it gets 2,300
                // ms.
                timeout().timeout(timeout, TimeUnit.MILLISECONDS)
                execute().use { response ->
                    if (response.isRedirect) {
                        // Location is resolved against the current URL; a missing or unresolvable
                        // one ends with "".
                        url = url.resolve(response.header("Location") ?: return "") ?: return ""
                        return@repeat
                    }

                    val body = response.body ?: return ""
                    val type = body.contentType() ?: return ""
                    if (!response.isSuccessful || type.type + "/" + type.subtype !in setOf("text/html", "application/xhtml+xml")) return ""

                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8_192)
                    val input = body.byteStream()
                    while (output.size() < 131_072) {
                        val read = input.read(buffer, 0, minOf(buffer.size, 131_072 - output.size()))
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                    val bytes = output.toByteArray()
                    // ISO-8859-1 maps each byte to one character, so the first 4,096 bytes can be
                    // searched for a charset declaration before the real encoding is known.
                    val prefix = String(bytes, 0, minOf(4_096, bytes.size), Charsets.ISO_8859_1)
                    // A header charset wins, then a valid declared one, then UTF-8.
                    val characterSet = type.charset()
                        ?: charset.find(prefix)?.groupValues?.get(1)?.let { runCatching { Charset.forName(it) }.getOrNull() }
                        ?: Charsets.UTF_8
                    val titleHtml = title.find(String(bytes, characterSet))?.groupValues?.get(1) ?: return ""
                    return Html.fromHtml(titleHtml, 0).toString().trim()
                }
            }
        }
        // Reached only after six redirects.
        return ""
    }
}
