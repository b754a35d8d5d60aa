// Stand-in for the device's WebView provider (Robolectric has none), as far as Capacitor's bridge
// asks for it: the installed WebView package, and every script that native code evaluates on a
// WebView, kept in order so that the example and tests read each answer the bridge sends the page.
package com.solvara.solvara_mobile.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class StubWebView extends ShadowWebView {
  /** The provider's version; MainActivity reports system bar insets itself below major 144. */
  public static final String VERSION = "120.0.6099.230";
  public static final BlockingQueue<String> scripts = new LinkedBlockingQueue<>();

  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo set = ShadowWebView.getCurrentWebViewPackage();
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
}
