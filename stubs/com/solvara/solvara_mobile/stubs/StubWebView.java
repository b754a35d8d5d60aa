// Stand-in for the device's WebView provider and renderer (Robolectric has neither): the installed
// WebView package that Capacitor's bridge asks for; every script evaluated on a WebView, kept in
// order so that the example and tests read each answer the bridge sends the page; and page
// loading: a page comes from its WebViewClient's shouldInterceptRequest or from its server on this
// machine, with the page callbacks, URL, title and progress a WebView gives, and saveWebArchive
// writes what was loaded as an MHT archive. Nothing is run; the page is drawn as its plain text.
package com.solvara.solvara_mobile.stubs;

import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class StubWebView extends ShadowWebView {
  /** The provider's version; MainActivity reports system bar insets itself below major 144. */
  public static final String VERSION = "120.0.6099.230";
  public static final BlockingQueue<String> scripts = new LinkedBlockingQueue<>();
  private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern CHARSET = Pattern.compile("charset=\"?([\\w-]+)", Pattern.CASE_INSENSITIVE);

  @RealObject private WebView real;
  private final Handler main = new Handler(Looper.getMainLooper());
  /** Counts loads: the answer of a load that another load or stopLoading overtook is dropped. */
  private int generation;
  private int progress;
  private String url;
  private String title;
  private byte[] page;
  private String pageType;

  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo set = ShadowWebView.getCurrentWebViewPackage();
    // With no package set through ShadowWebView, this stub gives a fixed Google WebView package
    // with VERSION, while the platform reports the provider actually installed.
    if (set != null) return set;
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = VERSION;
    return info;
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }

  @Implementation
  @Override
  protected void loadUrl(String url, Map<String, String> headers) {
    super.loadUrl(url, headers);
    // The extra headers reach ShadowWebView's record but not fetch, so the stub's request carries
    // none of them, while a WebView sends them with the request.
    load(url);
  }

  @Implementation
  @Override
  protected void reload() {
    super.reload();
    if (getUrl() != null) load(getUrl());
  }

  @Implementation
  protected void stopLoading() {
    if (progress == 100) return;
    generation++;
    progress = 100;
    WebViewClient client = getWebViewClient();
    String url = getUrl();
    main.post(() -> { if (client != null) client.onPageFinished(real, url); });
  }

  @Implementation
  protected int getProgress() {
    return progress;
  }

  @Implementation
  @Override
  protected String getUrl() {
    return url != null ? url : super.getUrl();
  }

  @Implementation
  @Override
  protected String getTitle() {
    return title;
  }

  /** Draws the loaded page's text (no styles, no script), so that a look at the screen shows it. */
  /** Takes the size and place that its parent gives it, as a WebView does. */
  @Implementation
  protected void onMeasure(int widthSpec, int heightSpec) {
    real.new PrivateAccess().setMeasuredDimension(View.getDefaultSize(0, widthSpec), View.getDefaultSize(0, heightSpec));
  }

  @Implementation
  protected boolean setFrame(int left, int top, int right, int bottom) {
    return real.new PrivateAccess().super_setFrame(left, top, right, bottom);
  }

  @Implementation
  protected void onDraw(Canvas canvas) {
    if (page == null || real.getWidth() <= 32) return;
    String html = new String(page, charset(pageType)).replaceAll("(?is)<(script|style|title)\\b.*?</\\1\\s*>", "");
    TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    paint.setTextSize(14 * real.getResources().getDisplayMetrics().density);
    CharSequence text = Html.fromHtml(html, 0).toString().trim();
    canvas.save();
    canvas.translate(16, 16);
    StaticLayout.Builder.obtain(text, 0, text.length(), paint, real.getWidth() - 32).setAlignment(Layout.Alignment.ALIGN_NORMAL).build().draw(canvas);
    canvas.restore();
  }

  private void load(String url) {
    int load = ++generation;
    this.url = url;
    progress = 10;
    title = null;
    page = null;
    WebViewClient client = getWebViewClient();
    WebChromeClient chrome = getWebChromeClient();
    main.post(() -> { if (load == generation && client != null) client.onPageStarted(real, url, null); });
    new Thread(() -> {
      String[] type = {"text/html"};
      byte[] body = fetch(client, url, type);
      main.post(() -> {
        if (load != generation) return;
        page = body;
        pageType = type[0];
        Matcher found = TITLE.matcher(new String(body, charset(type[0])));
        title = found.find() ? Html.fromHtml(found.group(1), 0).toString().trim() : null;
        progress = 100;
        real.setWillNotDraw(false);
        real.invalidate();
        if (client != null) client.onPageCommitVisible(real, url);
        if (chrome != null && title != null) chrome.onReceivedTitle(real, title);
        if (chrome != null) chrome.onProgressChanged(real, 100);
        if (client != null) client.onPageFinished(real, url);
      });
    }, "WebView stand-in").start();
  }

  /** The page's bytes; type[0] gets its content type. A page that can't be had is empty. */
  private byte[] fetch(WebViewClient client, String url, String[] type) {
    try {
      WebResourceResponse local = client == null ? null : client.shouldInterceptRequest(real, request(url));
      if (local != null) {
        type[0] = local.getMimeType() + (local.getEncoding() == null ? "" : "; charset=" + local.getEncoding());
        return local.getData() == null ? new byte[0] : read(local.getData());
      }
      // Only http and https are fetched here. Any other scheme, such as data: or file:, loads an
      // empty page, where a WebView can load those.
      if (!url.startsWith("http:") && !url.startsWith("https:")) return new byte[0];
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try {
        if (connection.getContentType() != null) type[0] = connection.getContentType();
        // An HTTP error's body is loaded as the page, and a failed fetch ends in an empty page,
        // with no onReceivedHttpError or onReceivedError call in either case. A WebView reports
        // such failures through those WebViewClient callbacks.
        InputStream stream = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        return stream == null ? new byte[0] : read(stream);
      } finally {
        connection.disconnect();
      }
    } catch (IOException | RuntimeException error) {
      return new byte[0];
    }
  }

  private WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  private static byte[] read(InputStream stream) throws IOException {
    try (InputStream input = stream) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      input.transferTo(output);
      return output.toByteArray();
    }
  }

  private static Charset charset(String type) {
    Matcher found = CHARSET.matcher(type);
    try {
      return found.find() ? Charset.forName(found.group(1)) : StandardCharsets.UTF_8;
    } catch (IllegalArgumentException error) {
      return StandardCharsets.UTF_8;
    }
  }

  /** Writes the loaded page as an MHT archive (MIME multipart/related) at basename. */
  @Implementation
  protected void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
    byte[] saved = page;
    String url = getUrl();
    String subject = title == null ? "" : "=?utf-8?B?" + Base64.getEncoder().encodeToString(title.getBytes(StandardCharsets.UTF_8)) + "?=";
    String type = pageType;
    new Thread(() -> {
      String result = null;
      if (saved != null) {
        String boundary = "----MultipartBoundary--" + UUID.randomUUID();
        String head = "From: <Saved by the WebView stand-in>\r\nSnapshot-Content-Location: " + url + "\r\nSubject: " + subject
            + "\r\nMIME-Version: 1.0\r\nContent-Type: multipart/related;\r\n\ttype=\"text/html\";\r\n\tboundary=\"" + boundary
            + "\"\r\n\r\n--" + boundary + "\r\nContent-Type: " + type + "\r\nContent-Transfer-Encoding: binary\r\nContent-Location: "
            + url + "\r\n\r\n";
        // autoname is ignored, and basename is always taken as the file path. The platform instead
        // treats basename as a directory and picks the file name when autoname is true.
        try (OutputStream output = new FileOutputStream(basename)) {
          output.write(head.getBytes(StandardCharsets.UTF_8));
          output.write(saved);
          output.write(("\r\n\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
          result = basename;
        } catch (IOException error) {
          result = null;
        }
      }
      String answer = result;
      main.post(() -> callback.onReceiveValue(answer));
    }, "WebView stand-in archive").start();
  }
}
