package it.tordaren.carconcierge;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.robolectric.shadows.ShadowWebView;

/** The parts a phone has and Robolectric does not set by itself, and a WebView's request. */
final class Telefono {

  private Telefono() {
  }

  /** An installed WebView, as Capacitor's bridge checks its version. */
  static void installaWebView() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  /** A GET request as the WebView hands it to its client. */
  static WebResourceRequest richiesta(String url, boolean principale) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return principale; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /** The last JavaScript the WebView was asked to run. */
  static String ultimoScript(WebView web) {
    return org.robolectric.Shadows.shadowOf(web).getLastEvaluatedJavascript();
  }
}
