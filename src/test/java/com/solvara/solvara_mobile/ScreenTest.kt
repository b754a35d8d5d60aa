/*
 * Robolectric tests that send calls to the activity through a Page, with page.call or page.post,
 * and then check what those calls changed on the Android side or which events came back through
 * page.take. A fresh Page backs each test, and close ends it. Tests that simulate a restart close
 * the page and assign a new one, and activity reads the current page on each access.
 */
package com.solvara.solvara_mobile

import android.app.UiModeManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.KeyEvent
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.solvara.solvara_mobile.example.Page
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    /**
     * A var so that a test can close it and put a new Page in its place, which stands for the
     * app's next start.
     */
    private var page = Page()
    private val activity get() = page.activity

    @After
    fun close() = page.close()

    /**
     * Keeps the taken messages that have save set to true and methodName addListener, and returns
     * their data. It fails with name as the message when nothing matches, except for the name
     * none, which a test passes to check for zero events.
     */
    private fun events(name: String) = page.take().filter { it.optBoolean("save") && it.getString("methodName") == "addListener" }
        .map { it.getJSONObject("data") }.also { assertTrue(name, it.isNotEmpty() || name == "none") }

    private fun background() = shadowOf(activity.bridge.webView).backgroundColor

    private fun nightMode() = shadowOf(activity.getSystemService(UiModeManager::class.java)).applicationNightMode

    private fun lightBars() = WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars

    @Test
    fun appearanceIsAppliedAndTakenAtTheNextStart() {
        page.call("setSystemBarsAppearance", JSONObject().put("lightBackground", false).put("themePreference", "dark"))
        assertEquals(activity.getColor(R.color.canvas_dark), background())
        assertFalse(lightBars())
        assertEquals(UiModeManager.MODE_NIGHT_YES, nightMode())
        // The theme is kept in the activity's private preferences under startupTheme, and the
        // restart below checks that it is applied before any call is made.
        assertEquals("dark", activity.getPreferences(Context.MODE_PRIVATE).getString("startupTheme", null))
        page.close()
        page = Page()
        assertEquals(activity.getColor(R.color.canvas_dark), background())
        page.call("setSystemBarsAppearance", JSONObject().put("lightBackground", true).put("themePreference", "light"))
        assertEquals(activity.getColor(R.color.canvas_light), background())
        assertTrue(lightBars())
        assertEquals(UiModeManager.MODE_NIGHT_NO, nightMode())
        // Without themePreference, the stored theme is removed and night mode goes back to
        // following the system.
        page.call("setSystemBarsAppearance", JSONObject().put("lightBackground", true))
        assertNull(activity.getPreferences(Context.MODE_PRIVATE).getString("startupTheme", null))
        assertEquals(UiModeManager.MODE_NIGHT_AUTO, nightMode())
    }

    /**
     * Down and event times are 0, and the result is whether the activity consumed the key.
     */
    private fun key(code: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0) =
        activity.dispatchKeyEvent(KeyEvent(0, 0, action, code, repeat))

    @Test
    fun volumeKeysPageOncePerPressWhileOn() {
        page.post("addListener", JSONObject().put("eventName", "volumeKey"))
        page.call("setVolumeKeyPaging", JSONObject().put("enabled", true))
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN))
        // A held key repeats with repeat set to 1. It is consumed, and the event list below shows
        // that neither it nor the release sends a second event.
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN, repeat = 1))
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.ACTION_UP))
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(listOf("down", "up"), events("volumeKey").map { it.getString("direction") })
        page.call("setVolumeKeyPaging", JSONObject().put("enabled", false))
        key(KeyEvent.KEYCODE_VOLUME_DOWN)
        assertEquals(0, events("none").size)
        page.call("setVolumeKeyPaging", JSONObject().put("enabled", true))
        // Destroying the activity must switch paging off even though it was on.
        page.controller.pause().stop().destroy()
        assertFalse(activity.volumeKeyPagingEnabled)
    }

    /**
     * A missing data object becomes an empty one, so has("text") is false when the read gives
     * nothing.
     */
    private fun read(previous: String?) = page.call("readClipboard", JSONObject().put("previous", previous)).optJSONObject("data") ?: JSONObject()

    @Test
    fun clipboardTokensTellNewClipsApart() {
        page.controller.windowFocusChanged(true)
        page.post("addListener", JSONObject().put("eventName", "clipboardFocus"))
        val own = page.call("copyText", JSONObject().put("text", "one")).getJSONObject("data").getString("token")
        // Passing the token of the clip just copied gives no text, since that clip is not new.
        assertFalse(read(own).has("text"))
        assertEquals("one", read(null).getString("text"))
        activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("other", "two"))
        val next = read(own)
        assertEquals("two", next.getString("text"))
        assertFalse(next.getString("token") == own)
        page.controller.windowFocusChanged(false)
        assertFalse(read(null).has("text"))
        page.controller.windowFocusChanged(true)
        // The two focus changes since the listener was added yield a single clipboardFocus event.
        assertEquals(1, events("clipboardFocus").size)
    }

    @Test
    fun opensOnlyWebLinksOutside() {
        assertTrue(page.call("openExternal", JSONObject().put("url", "https://example.test/a")).getBoolean("success"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.test/a", opened.dataString)
        // Each is rejected with the same message: an ftp link, an https link with no host, and an
        // intent link.
        for (url in listOf("ftp://example.test/a", "https://", "intent://x")) {
            assertEquals("Cannot open browser", page.call("openExternal", JSONObject().put("url", url)).getJSONObject("error").getString("message"))
        }
    }

    @Test
    fun backMinimizeAndActiveChange() {
        assertTrue(page.call("minimize").getBoolean("success"))
        page.post("addListener", JSONObject().put("eventName", "back"))
        page.post("addListener", JSONObject().put("eventName", "activeChange"))
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, events("back").size)
        // With a back listener added, the press gives one event and the activity does not finish.
        assertFalse(activity.isFinishing)
        page.controller.pause()
        page.controller.resume()
        // Pausing reports active as false and resuming reports true, in that order.
        assertEquals(listOf(false, true), events("activeChange").map { it.getBoolean("active") })
    }

    @Test
    fun systemBarInsetsAreReportedBelowWebView144() {
        page.post("addListener", JSONObject().put("eventName", "systemBarInsetsChange"))
        val container = activity.bridge.webView.parent as View
        val density = activity.resources.displayMetrics.density
        // Insets are given in pixels, 24 dp at the top and 48 dp at the bottom. toInt drops the
        // fraction, so the dp values read back are compared within 0.5.
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, (24 * density).toInt(), 0, (48 * density).toInt())).build()
        ViewCompat.dispatchApplyWindowInsets(container, insets)
        assertEquals(48.0, events("systemBarInsetsChange").single().getDouble("bottom"), 0.5)
        assertEquals(24.0, page.call("info").getJSONObject("data").getJSONObject("systemBarInsets").getDouble("top"), 0.5)
        page.close()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "144.0.1" })
        page = Page()
        ViewCompat.dispatchApplyWindowInsets(activity.bridge.webView.parent as View, insets)
        assertFalse(page.call("info").getJSONObject("data").has("systemBarInsets"))
    }
}
