package it.tordaren.carconcierge;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone's launcher would, with Robolectric's shadows standing in for the
 * phone, and prints what it shows. Not a test (the plain test run skips it): run it with
 * mvn test -Dtest=AvvioEsempio
 */
@RunWith(RobolectricTestRunner.class)
public class AvvioEsempio {

  @Test
  public void avvia() {
    Telefono.installaWebView();
    Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    System.out.println("Pagina caricata: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
    for (String plugin : new String[]{"Sirena", "Sito"}) {
      System.out.println("Plugin " + plugin + ": "
          + (bridge.getPlugin(plugin) != null ? "registrato" : "assente"));
    }
  }
}
