/*
 * Opens an http or https page in a WebView under a small toolbar and saves the shown page as an
 * MHTML web archive under the app's files directory. onCreate reads the url, dark, labels and
 * colors extras, finishes at once for a non-web URL, sets a data directory suffix for the process
 * and builds the whole view tree in code. The WebView clients set the loading and ready flags and
 * call update, which derives every control's state, icon and label from those flags and saving.
 * capture sets saving, writes the archive and returns the file name, url and title through
 * setResult before finishing.
 */
package com.solvara.solvara_mobile

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.ProcessGlobalConfig
import androidx.webkit.WebViewFeature

import java.util.Locale
import java.util.UUID

import org.json.JSONObject

class WebpageCaptureActivity : Activity() {
  private lateinit var web: WebView
  private lateinit var back: ImageButton
  private lateinit var forward: ImageButton
  private lateinit var reload: ImageButton
  private lateinit var cancel: ImageButton
  private lateinit var save: Button
  private lateinit var domain: TextView
  private lateinit var heading: TextView
  /**
   * Used by update until the WebView reports a url of its own.
   */
  private lateinit var startUrl: String
  /**
   * Localized strings looked up by key with optString, so a missing key does not throw.
   */
  private lateinit var labels: JSONObject
  /**
   * True from onPageStarted to onPageFinished, and swaps reload for a stop control.
   */
  private var loading = false
  /**
   * Cleared when each page starts and set only when an allowed URL commits, so it gates the save
   * button.
   */
  private var ready = false
  /**
   * Never cleared once set, since a capture always ends in finish.
   */
  private var saving = false

  /**
   * Truncates toward zero: 12 at density 2.75 gives 33.
   */
  private val Int.dp get() = (this * resources.displayMetrics.density).toInt()

  override fun onCreate(state: Bundle?) {
    val dark = intent.getBooleanExtra("dark", false)
    // The theme has to be set before super.onCreate so the window uses it.
    setTheme(if (dark) android.R.style.Theme_Material_NoActionBar else android.R.style.Theme_Material_Light_NoActionBar)
    super.onCreate(state)
    // Finishing without setResult leaves the caller with RESULT_CANCELED.
    val url = intent.getStringExtra("url") ?: return finish()
    if (!allowed(url)) return finish()

    // The capture WebView keeps its data in a separate directory, set once per process.
    if (!directorySet) {
      if (!WebViewFeature.isStartupFeatureSupported(this, WebViewFeature.STARTUP_FEATURE_SET_DATA_DIRECTORY_SUFFIX)) {
        // Reports RESULT_FIRST_USER with updateWebView when the installed WebView cannot take a
        // data directory suffix.
        setResult(RESULT_FIRST_USER, Intent().putExtra("updateWebView", true))
        finish()
        return
      }
      // ProcessGlobalConfig must be applied before any WebView loads in the process and only once,
      // so the static flag skips it on later launches.
      ProcessGlobalConfig.apply(ProcessGlobalConfig().setDataDirectorySuffix(this, "webpage-capture"))
      directorySet = true
    }

    startUrl = url
    labels = JSONObject(intent.getStringExtra("labels") ?: "{}")
    val colors = JSONObject(intent.getStringExtra("colors") ?: "{}")
    // Each of the five keys must be present and hold a color string that parseColor accepts, such
    // as #RRGGBB.
    val bg = Color.parseColor(colors.getString("background"))
    val soft = Color.parseColor(colors.getString("soft"))
    val ink = Color.parseColor(colors.getString("ink"))
    val muted = Color.parseColor(colors.getString("muted"))
    val line = Color.parseColor(colors.getString("line"))
    applySystemBars(dark)

    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(bg) }
    ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
      val padding = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime())
      // Padding the root by bars, cutout and keyboard keeps content clear of them in edge-to-edge
      // mode; consuming stops children from applying the insets again.
      view.setPadding(padding.left, padding.top, padding.right, padding.bottom)
      WindowInsetsCompat.CONSUMED
    }
    // Disabled buttons get ink at alpha 80 of 255; the empty state set matches any state, so it
    // has to come last.
    val tint = ColorStateList(arrayOf(intArrayOf(-android.R.attr.state_enabled), IntArray(0)), intArrayOf(ColorUtils.setAlphaComponent(ink, 80), ink))

    row(root, 8, 8).apply {
      // iconButton adds each button to the row as it is made, so the order of these calls sets the
      // left-to-right order.
      cancel = iconButton(ink, tint, this, R.drawable.ic_x, "cancel", 36, 36, pill(soft, 36)) { finish() }
      heading = title(15f, ink).apply { typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) }
      domain = title(12f, muted)
      addView(LinearLayout(this@WebpageCaptureActivity).apply {
        orientation = LinearLayout.VERTICAL
        addView(heading, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        addView(domain, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = 12.dp; marginEnd = 12.dp })
      reload = iconButton(ink, tint, this, R.drawable.ic_rotate_cw, "reload", 36, 36, pill(soft, 36)) { if (loading) web.stopLoading() else web.reload() }
    }
    val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
      progressTintList = ColorStateList.valueOf(ink)
      progressBackgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
    }
    root.addView(progress, ViewGroup.LayoutParams.MATCH_PARENT, 2.dp)
    // Zero height with weight 1 makes the WebView fill the space between the toolbars.
    divider(root, line); web = WebView(this); root.addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)); divider(root, line)
    root.addView(TextView(this).apply { text = labels.optString("hint"); textSize = 13f; setTextColor(muted); gravity = Gravity.CENTER; setPadding(16.dp, 12.dp, 16.dp, 0) })

    row(root, 12, 12).apply {
      addView(LinearLayout(this@WebpageCaptureActivity).apply {
        background = pill(soft, 44)
        back = iconButton(ink, tint, this, R.drawable.ic_arrow_left, "back", 48, 44, null) { web.goBack() }
        forward = iconButton(ink, tint, this, R.drawable.ic_arrow_right, "forward", 48, 44, null) { web.goForward() }
      })
      // The weighted spacer pushes the save button to the end of the row.
      addView(View(this@WebpageCaptureActivity), LinearLayout.LayoutParams(0, 1, 1f))
      save = Button(this@WebpageCaptureActivity, null, android.R.attr.borderlessButtonStyle).apply {
        isAllCaps = false; textSize = 15f; setTextColor(bg); minHeight = 0; minimumHeight = 0; setPadding(18.dp, 0, 20.dp, 0)
        background = pressable(pill(ink, 44), bg, 44)
        // mutate keeps the tint off other users of the icon, and setBounds is needed because
        // setCompoundDrawablesRelative uses the drawable's own bounds.
        setCompoundDrawablesRelative(getDrawable(R.drawable.ic_camera)!!.mutate().apply { setTint(bg); setBounds(0, 0, 18.dp, 18.dp) }, null, null, null)
        compoundDrawablePadding = 8.dp
        setOnClickListener { capture() }
      }
      addView(save, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 44.dp))
    }

    web.settings.apply { javaScriptEnabled = true; domStorageEnabled = true; mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW; allowFileAccess = false; allowContentAccess = false; setSupportMultipleWindows(false) }
    web.webViewClient = object : WebViewClient() {
      // Returning true cancels navigation to any non-web scheme; allowed URLs keep loading here.
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = !allowed(request.url.toString())
      override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) { loading = true; ready = false; update() }
      override fun onPageCommitVisible(view: WebView, url: String) { ready = allowed(url); update() }
      override fun onPageFinished(view: WebView, url: String) { loading = false; update() }
    }
    web.webChromeClient = object : WebChromeClient() {
      override fun onReceivedTitle(view: WebView, value: String?) = update()
      // INVISIBLE rather than GONE keeps the 2dp strip, so the layout does not shift when loading
      // ends.
      override fun onProgressChanged(view: WebView, value: Int) { progress.progress = value; progress.visibility = if (value == 100) View.INVISIBLE else View.VISIBLE }
    }
    // update runs before loadUrl so the host from startUrl shows and save starts disabled.
    setContentView(root); update(); web.loadUrl(url)
  }

  private fun row(root: LinearLayout, top: Int, bottom: Int) = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(16.dp, top.dp, 16.dp, bottom.dp); root.addView(this) }
  /**
   * Half the height as radius gives round ends: 44 gives a 22dp radius.
   */
  private fun pill(color: Int, height: Int) = GradientDrawable().apply { cornerRadius = height.dp / 2f; setColor(color) }
  /**
   * The white pill is only a mask that clips the ripple to the shape, even when content is null as
   * for back and forward.
   */
  private fun pressable(content: GradientDrawable?, ink: Int, height: Int) = RippleDrawable(ColorStateList.valueOf(ColorUtils.setAlphaComponent(ink, 40)), content, pill(Color.WHITE, height))
  /**
   * Uses 1dp, but never less than one pixel.
   */
  private fun divider(root: LinearLayout, color: Int) = root.addView(View(this).apply { setBackgroundColor(color) }, ViewGroup.LayoutParams.MATCH_PARENT, 1.dp.coerceAtLeast(1))
  private fun iconButton(color: Int, tint: ColorStateList, parent: LinearLayout, icon: Int, label: String, width: Int, height: Int, background: GradientDrawable?, click: () -> Unit) = ImageButton(this).apply {
    // label is a key into labels, not shown text.
    this.background = pressable(background, color, height); setImageResource(icon); imageTintList = tint; contentDescription = labels.optString(label); setPadding(0, 0, 0, 0); scaleType = ImageView.ScaleType.CENTER; setOnClickListener { click() }
  }.also { parent.addView(it, LinearLayout.LayoutParams(width.dp, height.dp)) }
  private fun title(size: Float, color: Int) = TextView(this).apply { gravity = Gravity.CENTER; setSingleLine(true); ellipsize = TextUtils.TruncateAt.END; textSize = size; setTextColor(color) }

  private fun applySystemBars(dark: Boolean) {
    WindowCompat.enableEdgeToEdge(window)
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    controller.isAppearanceLightStatusBars = !dark
    controller.isAppearanceLightNavigationBars = !dark
    // Before API 26 light navigation bar icons are not available, so a black bar keeps the light
    // icons readable.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !dark) {
      window.navigationBarColor = Color.BLACK
    }
  }

  private fun update() {
    val url = web.url ?: startUrl
    val host = Uri.parse(url).host.orEmpty()
    // Falls back to the host while the page title is null or blank.
    heading.text = web.title.takeUnless { it.isNullOrBlank() } ?: host
    domain.text = host
    cancel.isEnabled = !saving
    back.isEnabled = !saving && web.canGoBack()
    forward.isEnabled = !saving && web.canGoForward()
    reload.isEnabled = !saving
    reload.setImageResource(if (loading) R.drawable.ic_square else R.drawable.ic_rotate_cw)
    reload.contentDescription = labels.optString(if (loading) "stop" else "reload")
    save.isEnabled = !saving && ready
    save.alpha = if (save.isEnabled) 1f else 0.45f
    save.text = labels.optString(if (saving) "saving" else "save")
  }

  private fun capture() {
    // Ignores repeat taps and any current page that is not an allowed web URL.
    if (saving || !ready || !allowed(web.url)) return
    saving = true; web.isEnabled = false; update()
    // A random name per capture; only this name, not the full path, goes back to the caller.
    val fileName = ".tmp-${UUID.randomUUID()}-capture.mht"
    val output = PrivateFiles(filesDir).resolve(fileName)
    // Built before saving so url and title match the page at the moment of the tap.
    val result = Intent().putExtra("url", web.url).putExtra("title", web.title)
    try {
      // With autoname false the archive is written to exactly this path; the callback gets the
      // path, or null on failure.
      web.saveWebArchive(output.absolutePath, false) { saved ->
        if (saved == null || output.length() <= 0) {
          output.delete()
          setResult(RESULT_FIRST_USER)
        } else {
          setResult(RESULT_OK, result.putExtra("path", fileName))
        }
        finish()
      }
    } catch (_: RuntimeException) {
      output.delete()
      setResult(RESULT_FIRST_USER)
      finish()
    }
  }

  @Deprecated("系统返回键")
  override fun onBackPressed() {
    // Back is ignored while saving so the archive callback can set the result before finishing.
    if (!saving) finish()
  }

  override fun onDestroy() {
    if (::web.isInitialized) {
      (web.parent as? ViewGroup)?.removeView(web)
      web.destroy()
    }
    super.onDestroy()
  }

  companion object {
    private var directorySet = false
    fun allowed(value: String?): Boolean {
      val uri = value?.let(Uri::parse) ?: return false
      return uri.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") && !uri.host.isNullOrEmpty()
    }
  }
}
