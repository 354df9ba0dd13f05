/*
 * Exercises SitoActivity started on the path /b/abc123. The test reaches into its view tree for
 * the WebView, its WebViewClient and the sibling views, and calls the client and chrome callbacks
 * directly, as the WebView would. Following Telefono.webDi, the WebView is child 0 of its parent,
 * the progress bar child 1 and the error overlay child 2. segui asserts that a URL is taken away
 * from the WebView and returns the intent started in its place, or null. The tests cover link
 * routing, progress, the error overlay, Back, JavaScript dialogs and recovery after a renderer
 * crash.
 */
package it.tordaren.carconcierge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** SitoActivity, started as Sito.apri starts it, driven by its WebView. */
@RunWith(RobolectricTestRunner.class)
public class SitoActivityTest {

  private ActivityController<SitoActivity> controllo;
  private SitoActivity sito;
  private WebView web;
  private WebViewClient client;

  @Before
  public void avvia() {
    controllo = Telefono.avviaSito("/b/abc123");
    // prendi is kept apart from avvia because the renderer test must read these fields again after
    // the activity is recreated.
    prendi();
  }

  private void prendi() {
    sito = controllo.get();
    web = Telefono.webDi(sito);
    client = shadowOf(web).getWebViewClient();
  }

  private View vista(int indice) {
    // All three views share one parent: index 0 is the WebView, 1 the progress bar and 2 the error
    // overlay.
    return ((ViewGroup) web.getParent()).getChildAt(indice);
  }

  private View schermataErrore() {
    return vista(2);
  }

  /** True when the WebView keeps the link; otherwise returns the intent another app got. */
  private Intent segui(String url) {
    // Every URL passed here must be overridden (true); the started intent, if there is one, shows
    // whether the link went to another app or was dropped.
    assertTrue(url, client.shouldOverrideUrlLoading(web, Telefono.richiesta(url, true)));
    // getNextStartedActivity consumes the intent, so each call sees only what the latest link
    // started.
    return shadowOf(sito).getNextStartedActivity();
  }

  @Test
  public void navigaNelPortale() {
    assertEquals("https://portale.example/b/abc123", shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getUserAgentString().endsWith(" CarConciergeApp/1.0"));
    // An https link on the same host returns false, so the WebView loads it itself.
    assertFalse(client.shouldOverrideUrlLoading(web, Telefono.richiesta("https://portale.example/x", true)));

    for (String fuori : new String[]{"https://altro.example/a", "mailto:a@b.it", "tel:+39021234"}) {
      Intent altraApp = segui(fuori);
      assertEquals(Intent.ACTION_VIEW, altraApp.getAction());
      assertEquals(Uri.parse(fuori), altraApp.getData());
    }
    // Plain http, javascript: and intent: links are swallowed: they are overridden, but no
    // activity is started.
    for (String ignorato : new String[]{"http://altro.example/", "javascript:alert(1)", "intent://x#Intent;end"}) {
      assertNull(ignorato, segui(ignorato));
    }
    // With checkActivities on, Robolectric makes startActivity fail when no activity resolves the
    // intent, which leads to the "no app" toast.
    shadowOf(sito.getApplication()).checkActivities(true);
    assertNull(segui("https://altro.example/b"));
    assertEquals("Non trovo un'app per aprire questo collegamento.", ShadowToast.getTextOfLatestToast());

    ProgressBar progresso = (ProgressBar) vista(1);
    // onPageStarted shows the bar, onProgressChanged sets its value and onPageFinished hides it
    // again.
    client.onPageStarted(web, "https://portale.example/x", null);
    assertEquals(View.VISIBLE, progresso.getVisibility());
    shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
    assertEquals(40, progresso.getProgress());
    client.onPageFinished(web, "https://portale.example/x");
    assertEquals(View.GONE, progresso.getVisibility());
  }

  @Test
  public void soloIlPortaleRestaNellaWebView() {
    // Each URL differs from the portal origin in only one way (user info, port, a backslash in the
    // path, scheme or subdomain), and each one must leave the WebView.
    for (String altro : new String[]{"https://utente@portale.example/", "https://portale.example:8443/",
        "https://portale.example/a\\b", "http://portale.example/", "https://www.portale.example/"}) {
      assertTrue(altro, client.shouldOverrideUrlLoading(web, Telefono.richiesta(altro, true)));
    }
  }

  private void erroreSsl() {
    // A one-element array lets the anonymous handler record the call; the assertion requires the
    // client to cancel on an SSL error.
    boolean[] annullato = {false};
    client.onReceivedSslError(web, new SslErrorHandler() {
      @Override public void cancel() { annullato[0] = true; }
    }, null);
    assertTrue(annullato[0]);
  }

  @Test
  public void schermataDiErrore() {
    // A failed subresource (not the main frame) must not show the overlay.
    client.onReceivedError(web, Telefono.richiesta("https://portale.example/css", false), null);
    assertEquals(View.GONE, schermataErrore().getVisibility());
    // The overlay is checked only after onPageFinished, so a main-frame error has to outlast the
    // page finishing.
    client.onReceivedError(web, Telefono.richiesta("https://portale.example/b/abc123", true), null);
    client.onPageFinished(web, "https://portale.example/b/abc123");
    assertEquals(View.VISIBLE, schermataErrore().getVisibility());

    ViewGroup errore = (ViewGroup) schermataErrore();
    // Child 1 of the overlay is the retry button; child 2 is the button that closes the activity.
    errore.getChildAt(1).performClick(); // Riprova
    assertEquals(View.GONE, schermataErrore().getVisibility());
    assertEquals(1, shadowOf(web).getReloadInvocations());

    // An SSL error alone, with no onPageFinished, brings the overlay back.
    erroreSsl();
    assertEquals(View.VISIBLE, schermataErrore().getVisibility());
    errore.getChildAt(2).performClick(); // Torna ad ALERT MULTE
    assertTrue(sito.isFinishing());
  }

  @Test
  public void indietroNellaCronologiaOppureChiude() {
    // When history is available, Back goes back in the WebView instead of finishing.
    shadowOf(web).setCanGoBack(true);
    sito.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(sito.isFinishing());
    // On the error overlay Back closes, history or not.
    erroreSsl();
    sito.getOnBackPressedDispatcher().onBackPressed();
    // The go-back count stays at 1: the overlay takes precedence over history.
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertTrue(sito.isFinishing());
  }

  @Test
  public void alertEConfirmNativi() {
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    List<JsResult> confermati = new ArrayList<>();
    // Each JsResult reports to confermati; at the end only the alert is expected in that list, and
    // both confirms are expected to be cancelled.
    JsResult avviso = new JsResult(confermati::add);
    assertTrue(chrome.onJsAlert(web, "https://portale.example/", "Ciao", avviso));
    AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("Ciao", shadowOf(dialogo).getMessage().toString());
    dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    JsResult annullato = new JsResult(confermati::add);
    assertTrue(chrome.onJsConfirm(web, "https://portale.example/", "Sicuro?", annullato));
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    JsResult chiuso = new JsResult(confermati::add);
    chrome.onJsConfirm(web, "https://portale.example/", "Sicuro?", chiuso);
    // Dismissing the dialog without pressing a button must also cancel the result; idling the main
    // looper delivers that cancel.
    ShadowAlertDialog.getLatestDialog().cancel();
    ShadowLooper.idleMainLooper();

    assertEquals(List.of(avviso), confermati);
    assertTrue(shadowOf(annullato).wasCancelled());
    assertTrue(shadowOf(chiuso).wasCancelled());
  }

  @Test
  public void rendererCadutoRicreaUnaVoltaPoiChiude() {
    // Two history entries let a restored WebView be told apart from a fresh load of the start URL.
    shadowOf(web).pushEntryToHistory("https://portale.example/b/abc123");
    shadowOf(web).pushEntryToHistory("https://portale.example/multe");
    // Returning true reports the crash as handled; idling the looper lets the recreation run.
    assertTrue(client.onRenderProcessGone(web, null));
    ShadowLooper.idleMainLooper();
    SitoActivity primo = sito;
    prendi();
    assertTrue(sito != primo);
    assertFalse(sito.isFinishing());
    // The history is restored instead of loading the start URL again.
    assertEquals("https://portale.example/multe", shadowOf(web).getLastLoadedUrl());

    // A second crash is expected to finish the activity instead of recreating it again.
    assertTrue(client.onRenderProcessGone(web, null));
    assertTrue(sito.isFinishing());
  }
}
