package it.tordaren.carconcierge;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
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

  /** Starts SitoActivity with the intent that Sito.apri builds for that path. */
  static ActivityController<SitoActivity> avviaSito(String percorso) {
    Intent avvio = new Intent(RuntimeEnvironment.getApplication(), SitoActivity.class)
        .putExtra(SitoActivity.EXTRA_PERCORSO, percorso);
    return Robolectric.buildActivity(SitoActivity.class, avvio).setup();
  }

  /** The WebView that SitoActivity shows, under its progress bar and error overlay. */
  static WebView webDi(android.app.Activity attivita) {
    ViewGroup radice = (ViewGroup) ((ViewGroup) attivita.findViewById(android.R.id.content)).getChildAt(0);
    return (WebView) radice.getChildAt(0);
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

  /**
   * Makes the page's call as native-bridge.js sends it to the bridge, lets the plugin thread and
   * then the main thread run, and returns the answer the page gets (the last script evaluated).
   */
  static String chiamaDallaPagina(Bridge bridge, String plugin, String metodo, String opzioni) {
    WebView web = bridge.getWebView();
    MessageHandler entrata = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
    entrata.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
        + metodo + "\",\"options\":" + opzioni + "}");
    Looper filo = ShadowLooper.getAllLoopers().stream()
        .filter(l -> l.getThread().getName().equals("CapacitorPlugins") && l.getThread().isAlive())
        .max(Comparator.comparingLong(l -> l.getThread().getId())).orElseThrow();
    shadowOf(filo).idle();
    ShadowLooper.idleMainLooper();
    return shadowOf(web).getLastEvaluatedJavascript();
  }
}
