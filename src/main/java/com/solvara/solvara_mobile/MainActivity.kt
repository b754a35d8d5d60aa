/*
 * Hosts the Capacitor web app in an edge-to-edge window and keeps the window's chrome in step with
 * the web content's theme. onCreate registers the plugin, picks a startup background from a stored
 * theme preference, and routes keyboard and system-bar insets. syncAppearance later stores the
 * theme and updates night mode, background and bar icon colours. Public callback properties let
 * other code receive inset changes, window focus gains and volume-key presses, and volume keys are
 * only intercepted while volumeKeyPagingEnabled is true.
 */
package com.solvara.solvara_mobile

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView

import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
  /**
   * Stays null until the first syncAppearance on Android 12 or later, so that first call always
   * applies a night mode.
   */
  private var appliedNightMode: Int? = null
  /**
   * Set by onCreate through setSystemBarsAppearance, then reapplied by onConfigurationChanged.
   */
  private var lightSystemBars: Boolean? = null
  var systemBarInsets: Insets? = null
    private set
  var onSystemBarInsetsChange: ((Insets) -> Unit)? = null
  var onClipboardFocus: (() -> Unit)? = null
  var volumeKeyPagingEnabled = false
  var onVolumeKey: ((String) -> Unit)? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    // Plugins must be registered before super.onCreate builds the bridge.
    registerPlugin(SolvaRaHost::class.java)
    super.onCreate(savedInstanceState)
    WindowCompat.enableEdgeToEdge(window)
    val startupTheme = getPreferences(Context.MODE_PRIVATE).getString("startupTheme", null)
    val backgroundRes = when (startupTheme) {
      "light" -> R.color.canvas_light
      "dark" -> R.color.canvas_dark
      else -> R.color.start_window_background
    }
    val background = getColor(backgroundRes)
    bridge.webView.setBackgroundColor(background)
    // Bar icons are dark only when the chosen colour equals canvas_light.
    setSystemBarsAppearance(background == getColor(R.color.canvas_light))
    // WebView major versions below 144 (or an unknown version) need system bar insets reported manually
    val needsSystemBarInsetWorkaround = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
      (WebView.getCurrentWebViewPackage()?.versionName?.substringBefore('.')?.toIntOrNull() ?: 0) < 144
    val container = bridge.webView.parent as View
    ViewCompat.setOnApplyWindowInsetsListener(container) { view, insets ->
      val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
      // The container is padded by the keyboard height, and that height is removed from the insets
      // passed on so children don't pad for it again.
      view.setPadding(0, 0, 0, imeBottom)
      val remaining = insets.inset(0, 0, 0, imeBottom)
      if (needsSystemBarInsetWorkaround) {
        val nextInsets = remaining.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        // Insets compare by value, so the callback fires only when the bars or cutout actually
        // change.
        if (nextInsets != systemBarInsets) {
          systemBarInsets = nextInsets
          onSystemBarInsetsChange?.invoke(nextInsets)
        }
      }
      remaining
    }
    ViewCompat.requestApplyInsets(container)
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (volumeKeyPagingEnabled) {
      val action = when (event.keyCode) {
        KeyEvent.KEYCODE_VOLUME_DOWN -> "down"
        KeyEvent.KEYCODE_VOLUME_UP -> "up"
        else -> null
      }
      if (action != null) {
        // Fires once per press and ignores auto-repeat; both down and up are consumed so the
        // system volume stays unchanged.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
          onVolumeKey?.invoke(action)
        }
        if (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP) {
          return true
        }
      }
    }
    return super.dispatchKeyEvent(event)
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) {
      onClipboardFocus?.invoke()
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    lightSystemBars?.let { setSystemBarsAppearance(it) }
  }

  fun syncAppearance(lightBackground: Boolean, themePreference: String?) {
    getPreferences(Context.MODE_PRIVATE).edit().putString("startupTheme", themePreference).apply()

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val nightMode = when (themePreference) {
        "light" -> UiModeManager.MODE_NIGHT_NO
        "dark" -> UiModeManager.MODE_NIGHT_YES
        else -> UiModeManager.MODE_NIGHT_AUTO
      }
      // Skips calling setApplicationNightMode again when the mode is unchanged.
      if (appliedNightMode == null || nightMode != appliedNightMode) {
        getSystemService(UiModeManager::class.java).setApplicationNightMode(nightMode)
        appliedNightMode = nightMode
      }
    }

    val resolvedBackground = if (lightBackground) R.color.canvas_light else R.color.canvas_dark
    bridge.webView.setBackgroundColor(getColor(resolvedBackground))
    setSystemBarsAppearance(lightBackground)
  }

  private fun setSystemBarsAppearance(lightBackground: Boolean) {
    lightSystemBars = lightBackground
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    controller.isAppearanceLightStatusBars = lightBackground
    controller.isAppearanceLightNavigationBars = lightBackground
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      // Before Android 8.0 navigation bar icons cannot be dark, so a light theme gets a black bar.
      window.navigationBarColor = if (lightBackground) Color.BLACK else Color.TRANSPARENT
    }
  }
}
