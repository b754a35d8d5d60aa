/*
 * Covers the network calls. request sends a body staged in .tmp-<id>-in and saves the response
 * body to .tmp-<id>-out; abort and fetchUrlMetadata are covered as well. fetchUpdateManifest is
 * checked with no feed set, and AppUpdateFeed is called directly. A MockWebServer plays the remote
 * side, and the update feed tests switch it to HTTPS with a key store named by the feed.keyStore
 * property.
 */
package com.solvara.solvara_mobile

import com.solvara.solvara_mobile.example.Page
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val page = Page()
    private val server = MockWebServer()

    @After
    fun close() {
        page.close()
        server.shutdown()
    }

    /**
     * call waits for the answer; the abort test uses page.post instead, because that request has
     * to stay open.
     */
    private fun call(method: String, options: JSONObject) = page.call(method, options)

    /**
     * Every request sends an X-Token header of t1, which the first test checks on the server; id
     * names the temp files.
     */
    private fun request(id: String, path: String, method: String = "GET", hasBody: Boolean = false) =
        call("request", JSONObject().put("id", id).put("url", server.url(path).toString()).put("method", method)
            .put("headers", JSONObject().put("X-Token", "t1")).put("hasBody", hasBody))

    /**
     * The response body is saved under .tmp-<id>-out in filesDir, whatever its status.
     */
    private fun saved(id: String) = File(page.activity.filesDir, ".tmp-$id-out").readText()

    @Test
    fun requestSendsTheStagedBodyAndSavesTheResponse() {
        server.enqueue(MockResponse().setResponseCode(201).addHeader("X-Reply", "a").setBody("done"))
        val id = UUID.randomUUID().toString()
        // writeFile with last true stages the body under .tmp-<id>-in; the request then sends it
        // because hasBody is true.
        call("writeFile", JSONObject().put("path", ".tmp-$id-in").put("data", Base64.getEncoder().encodeToString("hello".toByteArray())).put("last", true))
        val data = request(id, "/upload", "PUT", hasBody = true).getJSONObject("data")
        assertEquals(201, data.getInt("status"))
        // Response header names come back in lower case, so X-Reply is read as x-reply.
        assertEquals("a", data.getJSONObject("headers").getString("x-reply"))
        assertEquals("done", saved(id))
        val sent = server.takeRequest()
        assertEquals("PUT", sent.method)
        assertEquals("t1", sent.getHeader("X-Token"))
        assertEquals("hello", sent.body.readUtf8())
    }

    @Test
    fun requestPassesRedirectsAndErrorBodiesBack() {
        // The 302 is answered as it is and not followed; requestCount 2 shows that the client
        // never asked for /elsewhere, and the 404 body is still saved.
        server.enqueue(MockResponse().setResponseCode(302).addHeader("Location", "/elsewhere"))
        server.enqueue(MockResponse().setResponseCode(404).setBody("missing"))
        val redirected = UUID.randomUUID().toString()
        assertEquals(302, request(redirected, "/a").getJSONObject("data").getInt("status"))
        val missing = UUID.randomUUID().toString()
        assertEquals(404, request(missing, "/b").getJSONObject("data").getInt("status"))
        assertEquals("missing", saved(missing))
        assertEquals(2, server.requestCount)
    }

    @Test
    fun abortAndNetworkFailuresReject() {
        // NO_RESPONSE holds the request open, and takeRequest blocks until the server has it, so
        // abort meets a request that is still in flight.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        val id = UUID.randomUUID().toString()
        val pending = page.post("request", JSONObject().put("id", id).put("url", server.url("/slow").toString()).put("method", "GET").put("headers", JSONObject()))
        server.takeRequest()
        assertEquals(true, call("abort", JSONObject().put("id", id)).getBoolean("success"))
        assertFalse(page.await { it.optString("callbackId") == pending }.getBoolean("success"))
        // The URL is kept and the server shut down, so the next request fails to connect and
        // answers with code NETWORK.
        val closed = server.url("/").also { server.shutdown() }
        val failed = call("request", JSONObject().put("id", UUID.randomUUID().toString()).put("url", closed.toString()).put("method", "GET").put("headers", JSONObject()))
        assertEquals("NETWORK", failed.getJSONObject("error").getString("code"))
    }

    private fun title(path: String) = call("fetchUrlMetadata", JSONObject().put("url", server.url(path).toString())).getJSONObject("data").getString("title")

    @Test
    fun fetchUrlMetadataReadsTheTitle() {
        // The metadata call follows the 301, decodes &amp; and trims the spaces. It then takes GBK
        // from the meta tag, and gives an empty title for text/plain.
        server.enqueue(MockResponse().setResponseCode(301).addHeader("Location", "/page"))
        server.enqueue(MockResponse().addHeader("Content-Type", "text/html").setBody("<html><title> Hello &amp; welcome </title></html>"))
        assertEquals("Hello & welcome", title("/start"))
        server.enqueue(MockResponse().addHeader("Content-Type", "text/html")
            .setBody(Buffer().write("<meta charset=\"gbk\"><title>北京</title>".toByteArray(charset("GBK")))))
        assertEquals("北京", title("/gbk"))
        server.enqueue(MockResponse().addHeader("Content-Type", "text/plain").setBody("<title>no</title>"))
        assertEquals("", title("/plain"))
    }

    private fun feed(): okhttp3.HttpUrl {
        // Loads the PKCS12 key store from the path in the feed.keyStore property, makes the server
        // serve TLS with it, and binds it to localhost on a free port.
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(System.getProperty("feed.keyStore")).use { load(it, "solvara".toCharArray()) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "solvara".toCharArray()) }
        server.useHttps(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }.socketFactory, false)
        server.start(InetAddress.getByName("localhost"), 0)
        return "https://localhost:${server.port}/update.json".toHttpUrl()
    }

    private fun manifest(version: String, url: String) = MockResponse().setBody(JSONObject().put("version", version).put("url", url).toString())

    @Test
    fun fetchUpdateManifestIsOffWithoutAFeed() {
        // With no feed configured, the call answers with this error and makes no request.
        val answer = call("fetchUpdateManifest", JSONObject())
        assertEquals("Update source is not configured", answer.getJSONObject("error").getString("message"))
    }

    @Test
    fun updateFeedChecksRedirectsSizeAndManifest() {
        val url = feed()
        // The APK URL is on the same host and port as the feed and ends in .apk.
        val apk = "https://localhost:${server.port}/app-2026.12.0001.apk"
        server.enqueue(MockResponse().setResponseCode(302).addHeader("Location", "/moved.json"))
        server.enqueue(manifest("2026.12.0001", apk))
        val manifest = AppUpdateFeed.fetch(url)
        assertEquals("2026.12.0001", manifest.getString("version"))
        assertEquals(apk, manifest.getString("url"))
        // The first request was /update.json; the second, the redirect on the same host, went to
        // /moved.json.
        assertEquals("/moved.json", server.takeRequest().let { server.takeRequest() }.path)
        for (response in listOf(
            MockResponse().setResponseCode(302).addHeader("Location", "https://127.0.0.1:${server.port}/update.json"),
            MockResponse().setBody("{\"version\":\"2026.12.0001\",\"pad\":\"${"x".repeat(64 * 1024)}\"}"),
            manifest("1.2.3", apk),
            manifest("2026.12.0001", "https://localhost:${server.port}/app.zip"),
            manifest("2026.12.0001", "https://elsewhere.test/app.apk"),
        )) {
            server.enqueue(response)
            assertThrows(Exception::class.java) { AppUpdateFeed.fetch(url) }
        }
        // parseConfiguredUrl gives null for an http URL and for a URL with a query.
        assertEquals(null, AppUpdateFeed.parseConfiguredUrl("http://localhost/update.json"))
        assertEquals(null, AppUpdateFeed.parseConfiguredUrl("https://localhost/update.json?x=1"))
    }
}
