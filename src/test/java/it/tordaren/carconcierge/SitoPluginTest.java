/*
 * Calls Sito.apri from a freshly launched MainActivity, captures the intent it starts, builds
 * SitoActivity from that intent and reads the URL its WebView loaded. One test checks that a valid
 * path is appended to the portal; the other checks that a missing or rejected path falls back to
 * the portal root.
 */
package it.tordaren.carconcierge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sito.apri called by the page through the bridge opens the portal at the path. */
@RunWith(RobolectricTestRunner.class)
public class SitoPluginTest {

  /** Calls Sito.apri from the page and returns the URL the started SitoActivity loads. */
  private static String apri(String opzioni) {
    Telefono.installaWebView();
    MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    String risposta = Telefono.chiamaDallaPagina(app.getBridge(), "Sito", "apri", opzioni);
    assertTrue(risposta, risposta.contains("\"success\":true"));
    Intent avvio = shadowOf(app).getNextStartedActivity();
    // The started intent must target SitoActivity by class name before it is reused to build that
    // activity.
    assertEquals(SitoActivity.class.getName(), avvio.getComponent().getClassName());
    SitoActivity sito = Robolectric.buildActivity(SitoActivity.class, avvio).setup().get();
    return shadowOf(Telefono.webDi(sito)).getLastLoadedUrl();
  }

  @Test
  public void apreIlPortaleSulPercorso() {
    assertEquals("https://portale.example/b/abc123", apri("{\"percorso\":\"/b/abc123\"}"));
  }

  @Test
  public void percorsoMancanteONonSicuroDaLaRadice() {
    // The rejected cases are no path, a protocol-relative //x, a path without a leading slash, a
    // path with a backslash, and a path of 201 characters ("/" plus 200 'a').
    String[] opzioni = {"{}", "{\"percorso\":\"//x\"}", "{\"percorso\":\"abc\"}",
        "{\"percorso\":\"/a\\\\b\"}", "{\"percorso\":\"/" + "a".repeat(200) + "\"}"};
    for (String o : opzioni) {
      assertEquals(o, "https://portale.example/", apri(o));
    }
  }
}
