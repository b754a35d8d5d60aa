/*
 * Checks web page capture from the call to the answer: the page posts captureWebpage through Page,
 * the test plays the capture screen or fakes its result, and the answer is found by its callback
 * id. A local MockWebServer serves the article, and the colors and labels go with every capture
 * request. The labels decide which error message comes back. The last test drives
 * WebpageCaptureActivity directly and replays its WebViewClient callbacks by hand to check when
 * saving is allowed.
 */
package com.solvara.solvara_mobile

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import com.solvara.solvara_mobile.example.Page
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val page = Page()
    private val server = MockWebServer()
    private val colors = JSONObject().put("background", "#ffffff").put("soft", "#eeeeee").put("ink", "#111111").put("muted", "#777777").put("line", "#dddddd")
    private val labels = JSONObject().put("save", "Save").put("captureError", "Could not save").put("updateWebView", "Update the WebView")

    @After
    fun close() {
        page.close()
        server.shutdown()
    }

    /**
     * The title and the body text here are what the first test expects to find in the answer's
     * title and in the saved archive.
     */
    private fun article() = MockResponse().addHeader("Content-Type", "text/html; charset=utf-8").setBody("<html><head><title>Article</title></head><body>Saved words</body></html>")

    private fun capture(url: String) = page.post("captureWebpage", JSONObject().put("url", url).put("colors", colors).put("labels", labels))

    @Test
    fun capturesThePageAsAnMhtArchive() {
        server.enqueue(article())
        val url = server.url("/article").toString()
        val id = capture(url)
        // save opens the capture screen the call started, waits for its save button to be enabled,
        // taps it and hands the screen's result back to MainActivity; the answer can only come
        // after that.
        page.save()
        val data = page.await { it.optString("callbackId") == id }.getJSONObject("data")
        assertEquals(url, data.getString("url"))
        assertEquals("Article", data.getString("title"))
        // The expected name is .tmp- followed by a 36-character UUID and -capture.mht, and the
        // next line reads it relative to filesDir.
        assertTrue(data.getString("path").matches(Regex("\\.tmp-[0-9a-f-]{36}-capture\\.mht")))
        val archive = File(page.activity.filesDir, data.getString("path")).readText()
        assertTrue(archive.contains("Content-Type: multipart/related;") && archive.contains("Saved words") && archive.contains("Content-Location: $url"))
    }

    @Test
    fun refusesWhatIsNotAWebPage() {
        for (url in listOf("ftp://example.test/a", "http://", "file:///etc/hosts", "javascript:alert(1)", null)) {
            assertFalse(WebpageCaptureActivity.allowed(url))
        }
        assertTrue(WebpageCaptureActivity.allowed("HTTPS://example.test/a"))
        // A refused URL is answered with an error without the test handing back any screen result.
        val id = capture("ftp://example.test/a")
        assertEquals("Invalid URL", page.await { it.optString("callbackId") == id }.getJSONObject("error").getString("message"))
    }

    @Test
    fun failuresComeBackWithTheCallersLabels() {
        // Each pass fakes a failed capture screen with RESULT_FIRST_USER: an intent with
        // updateWebView brings the updateWebView label, and no intent brings the captureError
        // label.
        for ((result, label) in listOf(Intent().putExtra("updateWebView", true) to "Update the WebView", null to "Could not save")) {
            val id = capture("https://example.test/a")
            val request = shadowOf(page.activity).nextStartedActivityForResult
            shadowOf(page.activity).receiveResult(request.intent, Activity.RESULT_FIRST_USER, result)
            assertEquals(label, page.await { it.optString("callbackId") == id }.getJSONObject("error").getString("message"))
        }
    }

    @Test
    fun savesOnlyAVisiblePageAndHoldsWhileSaving() {
        server.enqueue(article())
        val intent = Intent(page.activity, WebpageCaptureActivity::class.java).putExtra("url", server.url("/article").toString())
            .putExtra("colors", colors.toString()).putExtra("labels", labels.toString())
        val screen = Robolectric.buildActivity(WebpageCaptureActivity::class.java, intent).setup().get()
        // Walks the view tree one level at a time, stopping at the first empty level; flattening
        // yields every view below the decor view.
        val views = generateSequence(listOf(screen.window.decorView)) { level -> level.flatMap { view -> (view as? android.view.ViewGroup)?.let { g -> List(g.childCount) { g.getChildAt(it) } } ?: emptyList() }.ifEmpty { null } }.flatten()
        val save = views.filterIsInstance<Button>().single()
        val cancel = views.filterIsInstance<ImageButton>().first()
        val web = views.filterIsInstance<WebView>().single()
        // The first load of the served article has to enable save before the callbacks below are
        // replayed.
        page.waitUntil { save.isEnabled }
        val client = shadowOf(web).webViewClient
        // A new page start disables save, and onPageFinished alone does not enable it again; only
        // onPageCommitVisible does.
        client.onPageStarted(web, web.url, null)
        assertFalse(save.isEnabled)
        client.onPageFinished(web, web.url)
        assertFalse(save.isEnabled)
        client.onPageCommitVisible(web, web.url)
        assertTrue(save.isEnabled)
        // Once saving has started, cancel is disabled and a back press does not finish the screen;
        // the screen finishes by itself with RESULT_OK.
        save.performClick()
        assertFalse(cancel.isEnabled)
        @Suppress("DEPRECATION") screen.onBackPressed()
        assertFalse(screen.isFinishing)
        page.waitUntil { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }
}
