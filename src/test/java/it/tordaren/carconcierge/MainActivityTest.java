package it.tordaren.carconcierge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher starts the bridge with both plugins and the bundled page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void avvioCaricaLaPaginaConSirenaESito() throws Exception {
    // The WebView package must be set before the activity is built, because the bridge reads the
    // installed WebView's version during setup.
    Telefono.installaWebView();
    MainActivity attivita = Robolectric.buildActivity(MainActivity.class).setup().get();
    Bridge bridge = attivita.getBridge();

    assertNotNull(bridge.getPlugin("Sirena"));
    assertNotNull(bridge.getPlugin("Sito"));
    WebView web = bridge.getWebView();
    assertEquals("https://localhost", shadowOf(web).getLastLoadedUrl());

    // The page the WebView gets for that URL (a WebView asks for its root path) is the bundled one.
    WebResourceResponse pagina = shadowOf(web).getWebViewClient()
        .shouldInterceptRequest(web, Telefono.richiesta("https://localhost/", true));
    assertNotNull(pagina);
    assertTrue(leggi(pagina.getData()).contains("Sirena.suona"));
  }

  /**
   * Drains the whole stream into memory and decodes it as UTF-8, so the check can search the full
   * page text.
   */
  private static String leggi(InputStream dati) throws Exception {
    ByteArrayOutputStream fuori = new ByteArrayOutputStream();
    dati.transferTo(fuori);
    return fuori.toString(StandardCharsets.UTF_8);
  }
}
